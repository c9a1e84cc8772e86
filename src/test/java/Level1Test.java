/*
 * Plays level 1 through a Harness to check loading, the tutorial cards, walking, punches, kicks,
 * rolls, enemy shots, rage, the clock, level completion with its saved score, game over, and
 * pause. fighting() starts level 0 with the tutorial skipped. waitForEnemyInReach() and
 * punchUntilStaggered() advance frames until the nearest MobAgent can be hit, turning the player
 * toward it when needed, and then return it. Several tests write GameScreen's static fields
 * directly, such as healthBarWidth, rageMeter and an enemy's hp, to reach a state quickly.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class Level1Test {

    /**
     * The right soft key skips the tutorial, and the left soft key moves on to its next card.
     */
    private static final int SKIP = Harness.SOFT_RIGHT, NEXT = Harness.SOFT_LEFT;

    /** Level 1 with the tutorial skipped: the first wave is on. */
    private static Harness fighting() throws Exception {
        Harness h = new Harness();
        h.startLevel(0);
        h.press(SKIP);
        h.frame();
        assertFalse(GameScreen.tutorialActive);
        return h;
    }

    /** Runs frames until the nearest enemy stands in punching reach and open to a blow. */
    private static MobAgent waitForEnemyInReach(Harness h) {
        // Runs for up to 400 frames. An enemy qualifies only in state 1 or 4 with stateTime 0,
        // within 3 px of the player's row and within 40 px across. Its x is taken in screen
        // coordinates by subtracting the map scroll tileMap.x.
        for (int i = 0; i < 400; i++) {
            MobAgent e = h.nearestEnemy();
            if (e != null && (e.state == 1 || e.state == 4) && e.stateTime == 0
                    && Math.abs(e.y - GameScreen.playerY) <= 3
                    && Math.abs(e.x - h.screen.tileMap.x - GameScreen.playerX) <= 40) {
                // The enemy is returned only when it stands on the side the player faces.
                // Otherwise one press of the opposite arrow turns the player, and the search goes
                // on.
                if ((e.x - h.screen.tileMap.x > GameScreen.playerX) == GameScreen.facingRight) {
                    return e;
                }
                h.press(GameScreen.facingRight ? Harness.LEFT : Harness.RIGHT);
            }
            h.frame();
        }
        // fail throws an AssertionError, so the null return is never reached.
        fail("no enemy came into reach");
        return null;
    }

    /** Punches at enemies in reach until one is staggered, and returns it. */
    private static MobAgent punchUntilStaggered(Harness h) {
        // Makes up to 30 attempts, each on a freshly reached enemy. Only when act(OK, 5) returns
        // true are the next 3 frames watched for state 8.
        for (int tries = 0; tries < 30; tries++) {
            MobAgent e = waitForEnemyInReach(h);
            int hp = e.hp;
            if (h.act(Harness.OK, 5)) {
                for (int i = 0; i < 3; i++) {
                    h.frame();
                    if (e.state == 8) {
                        // When the stagger starts, the enemy's hp still equals its value from
                        // before the punch.
                        assertEquals(hp, e.hp);
                        return e;
                    }
                }
            }
        }
        fail("no punch landed");
        return null;
    }

    @Test
    public void loadingShowsTheNameAndMovingDotsThenTheBandsOpen() throws Exception {
        Harness h = new Harness();
        GameScreen.unlockedLevels = 0;
        h.toMainMenu();
        // Item 0 is PLAY. Three OKs pass two text pages and the level list to reach the intro
        // (state 28), and one more starts loading (state 32).
        h.choose(0);
        h.press(Harness.OK);
        h.press(Harness.OK);
        h.press(Harness.OK);
        assertEquals(28, h.screen.screenState);
        h.press(Harness.OK);
        assertEquals(32, h.screen.screenState);
        assertTrue("level name", h.count(0xffffff, 0, 10, 128, 12) > 30);
        // Stores the red pixel count of the dot area once per frame for up to 100 frames. Three or
        // more distinct counts show that the dots changed.
        java.util.HashSet dots = new java.util.HashSet();
        int frames = 0;
        while (h.screen.screenState == 32 && frames++ < 100) {
            dots.add(new Integer(h.count(0xff0000, 80, 125, 48, 12)));
            h.frame();
        }
        assertTrue("the dots move", dots.size() >= 3);
        // Loading hands over to play (state 16) before the band transition has finished.
        assertEquals(16, h.screen.screenState);
        assertFalse(h.screen.transitionDone);
        h.frame();
        // One frame in, the pixel at (100, 60) is still black under the bands. Within 30 more
        // frames the transition is done and the map is drawn there.
        assertEquals("bands cover the middle", 0, h.pixel(100, 60));
        h.frames(30);
        assertTrue(h.screen.transitionDone);
        assertTrue("the map shows", h.pixel(100, 60) != 0);
    }

    @Test
    public void tutorialCardsGateEachPhaseAndSkipStartsTheFirstWave() throws Exception {
        Harness h = new Harness();
        h.startLevel(0);
        // Starting a level begins the tutorial at phase 30.
        assertTrue(GameScreen.tutorialActive);
        assertEquals(30, GameScreen.introPhase);
        h.frame();
        // The card's white pixel count is kept so the next card can be shown to differ from it.
        int card30 = h.count(0xffffff, 0, 10, 128, 24);
        assertTrue(card30 > 30);

        // During phase 30, '5' must not start animation 5, the punch, while holding RIGHT for 3
        // frames still moves the player.
        h.press('5');
        h.frame();
        assertTrue("no punch while walking is taught", GameScreen.player.animation != 5);
        int x = GameScreen.playerX;
        h.hold(Harness.RIGHT, 3);
        assertTrue(GameScreen.playerX > x);

        // NEXT moves to phase 31 and puts exactly one practice enemy on the field.
        h.press(NEXT);
        assertEquals(31, GameScreen.introPhase);
        assertEquals("a practice enemy stands in", 1, h.screen.enemies.size());
        h.frame();
        assertTrue(h.count(0xffffff, 0, 10, 128, 24) != card30);
        h.frames(10);
        assertTrue(h.act('5', 5));

        h.frames(10);
        h.press(NEXT);
        // After phase 31 the tutorial goes on to phase 34, where '5' gives no punch and '1' must
        // act within 15 frames.
        assertEquals(34, GameScreen.introPhase);
        h.press('5');
        assertTrue(GameScreen.player.animation != 5);
        assertTrue(h.act('1', 15));

        h.frames(10);
        h.press(NEXT);
        assertEquals(35, GameScreen.introPhase);
        assertTrue(h.act('7', 3));

        h.frames(10);
        h.press(NEXT);
        assertEquals(36, GameScreen.introPhase);
        h.frame();
        // Phase 36 switches rage on, so '0', the rage attack, can be tried.
        assertTrue(GameScreen.rageActive);
        assertTrue(h.act('0', 18));

        // Skipping ends both the tutorial and rage, leaves the one enemy of the level file's group
        // 0, and sets waveTick to 0.
        h.press(SKIP);
        h.frame();
        assertFalse(GameScreen.tutorialActive);
        assertFalse(GameScreen.rageActive);
        assertEquals("group 0 of the level file", 1, h.screen.enemies.size());
        assertEquals(0, h.screen.waveTick);
    }

    @Test
    public void everyPracticeEnemyOfTheTutorialIsArmored() throws Exception {
        Harness h = new Harness();
        h.startLevel(0);
        assertTrue(GameScreen.tutorialActive);
        // Each of 20 type-0 MobAgents built while tutorialActive holds must come out armored.
        for (int i = 0; i < 20; i++) {
            assertTrue(new MobAgent((byte) 0, 260, 240, (byte) 100, h.screen.enemyTypes[0],
                                    (byte) 0, 0).armored);
        }
    }

    @Test
    public void walkRunAndTheWalkBand() throws Exception {
        Harness h = fighting();
        // With only RIGHT held, animation 1 (walk) becomes 2 (run) after 10 frames in all.
        h.holdOnly(Harness.RIGHT);
        h.frame();
        assertEquals(1, GameScreen.player.animation);
        h.frames(9);
        assertEquals("a held walk becomes a run", 2, GameScreen.player.animation);
        // Thirty frames up or down reach the edge of the walk band. y ends between playerMinY - 2
        // and playerMinY, or between playerMaxY and playerMaxY + 2.
        h.holdOnly(Harness.UP);
        h.frames(30);
        assertTrue(GameScreen.playerY < GameScreen.playerMinY + 1);
        assertTrue(GameScreen.playerY >= GameScreen.playerMinY - 2);
        h.holdOnly(Harness.DOWN);
        h.frames(30);
        assertTrue(GameScreen.playerY > GameScreen.playerMaxY - 1);
        assertTrue(GameScreen.playerY <= GameScreen.playerMaxY + 2);
        // Releases every key so nothing stays held.
        h.holdOnly(0);
    }

    @Test
    public void punchesStaggerAndHurtEnemiesAndTheComboChains() throws Exception {
        Harness h = fighting();
        MobAgent e = punchUntilStaggered(h);
        int hp = e.hp;
        // Waits up to 10 frames for state 8 to end.
        for (int i = 0; i < 10 && e.state == 8; i++) {
            h.frame();
        }
        assertEquals("the stagger costs a point", hp - 1, e.hp);
        assertTrue(h.count(0xff0000, 0, 40, 128, 80) > 0);

        // Each OK is pressed for exactly one frame, after the previous animation has returned to
        // 0. In turn they must give animations 5, 14 and 4.
        int[] chain = { 5, 14, 4 };
        for (int i = 0; i < chain.length; i++) {
            h.screen.keyPressed(Harness.OK);
            h.frame();
            h.screen.keyReleased(Harness.OK);
            assertEquals(chain[i], GameScreen.player.animation);
            while (GameScreen.player.animation != 0) {
                h.frame();
            }
        }
    }

    @Test
    public void anEnemysShotCostsFourOfTheHealth() throws Exception {
        Harness h = fighting();
        MobAgent e = waitForEnemyInReach(h);
        // With armor off, the enemy acts for up to 200 frames until the bar changes. The enemy's
        // sprite must then be on frame 20, the player on animation 7, and the bar exactly 4
        // shorter.
        int health = GameScreen.healthBarWidth;
        e.armored = false;
        for (int i = 0; i < 200 && GameScreen.healthBarWidth == health; i++) {
            h.frame();
        }
        assertEquals("shot", 20, e.sprite.getFrameId());
        assertEquals(7, GameScreen.player.animation);
        assertEquals(health - 4, GameScreen.healthBarWidth);
    }

    @Test
    public void kicksAndRolls() throws Exception {
        Harness h = fighting();
        h.press(Harness.RIGHT);
        h.frames(5);
        // '9' and '7' must act within 3 and 11 frames. '1' rolls within 15 frames and leaves the
        // player facing left, and one frame later the sprite's y is more than 5 px above playerY.
        // '3' turns the player back to face right.
        assertTrue(h.act('9', 3));
        assertTrue(h.act('7', 11));
        assertTrue(h.act('1', 15));
        assertFalse(GameScreen.facingRight);
        h.frame();
        assertTrue("the roll takes the player out of the row",
                   GameScreen.player.y < GameScreen.playerY - 5);
        assertTrue(h.act('3', 15));
        assertTrue(GameScreen.facingRight);
    }

    @Test
    public void theSeventhKillShowsRageAndZeroMakesTheRageAttack() throws Exception {
        Harness h = fighting();
        // A rageMeter of 60 and an enemy at 1 hp let a single kill within 40 fight frames switch
        // rage on.
        GameScreen.rageMeter = 60;
        MobAgent e = waitForEnemyInReach(h);
        e.hp = 1;
        h.fight(40);
        assertTrue(e.state == 5 || e.state == -1);
        assertTrue(GameScreen.rageActive);
        boolean shown = false;
        for (int i = 0; i < 15; i++) {
            h.frame();
            // shown becomes true if any of the 15 frames draws more than 10 white pixels in the
            // 48x10 box.
            shown |= h.count(0xffffff, 40, 30, 48, 10) > 10;
        }
        assertTrue("RAGE!", shown);
        assertTrue(h.act('0', 18));
    }

    @Test
    public void theClockCountsRealSeconds() throws Exception {
        Harness h = fighting();
        int start = h.screen.frameCounter;
        // 170 frames must add exactly 10 to frameCounter, which is one count per 17 frames.
        h.frames(170);
        assertEquals(10, h.screen.frameCounter - start);
    }

    @Test
    public void everyWaveClearedGivesLevelCompleteSavesTheScoreAndUnlocksLevel2() throws Exception {
        Harness h = fighting();
        // fight(6000) plays until level complete (state 18), after all 6 groups of the level file.
        h.fight(6000);
        assertEquals(18, h.screen.screenState);
        assertEquals("every group of the level file came", 6, h.screen.waveTick);
        // The score is 60000 minus 100 per count, so 120 counts give 48000. In record 0, byte 3
        // holds the unlocked count and bytes 6 and 7 hold the low 16 bits of score 0, which is
        // enough for any value up to 60000.
        int score = 60000 - 100 * h.screen.frameCounter;
        assertEquals(score, GameScreen.highScores[0]);
        assertEquals(1, GameScreen.unlockedLevels);
        byte[] saved = h.screen.loadRecord(0);
        assertEquals(1, saved[3]);
        assertEquals(score, ((saved[6] & 0xff) << 8) | (saved[7] & 0xff));
        h.press(Harness.OK);
        // OK on level complete goes to the level list, state 15.
        assertEquals(15, h.screen.screenState);
    }

    @Test
    public void losingAllHealthEndsInGameOverYesRetriesNoLeaves() throws Exception {
        Harness h = fighting();
        // One 4-point shot empties a bar set to 4, and until() then waits for game over (state
        // 30).
        GameScreen.healthBarWidth = 4;
        h.until(30, 3000);
        assertEquals(30, h.screen.screenState);
        // Yes (SOFT_LEFT) goes to the intro of the same level. The tutorial is then skipped again
        // before the second loss, where no (SOFT_RIGHT) returns to the main menu.
        h.press(Harness.SOFT_LEFT);
        assertEquals(28, h.screen.screenState);
        assertEquals("the same level", 0, GameScreen.levelIndex);

        h.press(Harness.OK);
        h.until(16, 200);
        h.frames(40);
        h.press(SKIP);
        GameScreen.healthBarWidth = 4;
        h.until(30, 3000);
        h.press(Harness.SOFT_RIGHT);
        assertEquals(5, h.screen.screenState);
    }

    @Test
    public void pauseResumesAsItWasOrLeavesAndHidingPauses() throws Exception {
        Harness h = fighting();
        h.frames(20);
        int x = GameScreen.playerX, enemies = h.screen.enemies.size();
        // SOFT_RIGHT pauses (state 13), and OK resumes with the player's x and the enemy count
        // unchanged.
        h.press(Harness.SOFT_RIGHT);
        assertEquals(13, h.screen.screenState);
        h.press(Harness.OK);
        assertEquals(16, h.screen.screenState);
        assertEquals(x, GameScreen.playerX);
        assertEquals(enemies, h.screen.enemies.size());

        // hideNotify also pauses. DOWN then OK picks the second pause item, which leaves to the
        // main menu.
        h.screen.hideNotify();
        assertEquals(13, h.screen.screenState);
        h.press(Harness.DOWN);
        h.press(Harness.OK);
        assertEquals(5, h.screen.screenState);
    }
}
