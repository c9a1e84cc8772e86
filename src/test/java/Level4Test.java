/*
 * Plays level 4 (index 3) against its boss. It checks the boss health bar, the heavy blow and the
 * charge, two run-offs that freeze the player, the fall on the third appearance with the win
 * screens, and that a retry or a new level starts without leftover boss state. bossBeside(),
 * runningOff() and firstRunOff() advance the game with fight frames or held arrows until the boss
 * reaches a wanted state, and seen() watches for a player animation. MobAgent.freezePlayer and
 * MobAgent.bossAppearances are static, so they outlive a single level, which the last two tests
 * exercise.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class Level4Test {

    /** Fights until the boss is on the field, then waits for it to line up beside the player. */
    private static MobAgent bossBeside(Harness h) {
        // While there is no boss, each pass plays one fight frame. Once the boss is present, the
        // player is steered toward x 40 to 80 until the boss, in state 1, stands within 3 px of
        // the row and within 45 px across on screen.
        for (int i = 0; i < 3000; i++) {
            MobAgent b = h.boss();
            if (b == null) {
                h.fight(1);
                continue;
            }
            if (b.state == 1 && Math.abs(b.y - GameScreen.playerY) <= 3
                    && Math.abs(b.x - h.screen.tileMap.x - GameScreen.playerX) <= 45) {
                // Keys are released before returning so no arrow stays held into the caller.
                h.holdOnly(0);
                return b;
            }
            h.holdOnly(GameScreen.playerX > 80 ? Harness.LEFT : GameScreen.playerX < 40 ? Harness.RIGHT : 0);
            h.frame();
        }
        h.holdOnly(0);
        fail("the boss never came");
        return null;
    }

    private static boolean seen(Harness h, int animation, int frames) {
        // Reports whether the player shows the given animation after any of the frames. A null
        // player counts as not seen.
        for (int i = 0; i < frames; i++) {
            h.frame();
            if (GameScreen.player != null && GameScreen.player.animation == animation) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theBossBarShowsWhileTheBossIsOnTheFieldWhateverStandsBelowIt() throws Exception {
        Harness h = new Harness();
        h.startLevel(3);
        boolean belowChecked = false;
        for (int i = 0; i < 6000 && !belowChecked && h.screen.screenState == 16; i++) {
            h.fight(1);
            MobAgent b = h.boss();
            // The check runs on the first frame in which a drawn boss is not the last enemy in the
            // list. The bar must show at least 10 red pixels per point of bossHealth. On the bar's
            // top line of 85 px, the black pixels must number 85 - 2 * hp, so 75 at 5 hp.
            if (b != null && h.screen.bossVisible && h.screen.enemies.lastElement() != b) {
                assertTrue(h.count(0xff0000, 40, 25, 86, 10) >= 10 * h.screen.bossHealth);
                assertEquals("an 85 px track, 2 px a point", 85 - 2 * b.hp,
                             h.count(0x000000, 40, 25, 85, 1));
                belowChecked = true;
            }
        }
        assertTrue("the boss came with a man below it", belowChecked);
    }

    @Test
    public void theBossKnocksThePlayerDownWithItsHeavyBlowAndBackWithItsCharge() throws Exception {
        Harness h = new Harness();
        h.startLevel(3);
        MobAgent b = bossBeside(h);
        int health = GameScreen.healthBarWidth;
        // Setting state 6 forces the heavy blow. Animation 9 and then 10 must each appear within
        // 30 frames, and while playerState is 28 the boss may only be in state 6 or 1 or below.
        b.state = 6;
        assertTrue("knocked down", seen(h, 9, 30));
        assertTrue("gets up", seen(h, 10, 30));
        for (int i = 0; i < 10 && GameScreen.playerState == 28; i++) {
            assertTrue("the boss waits while the player gets up", b.state == 6 || b.state <= 1);
            h.frame();
        }
        assertEquals(health, GameScreen.healthBarWidth);

        b = bossBeside(h);
        // State 4, the charge, must bring animation 17 within 120 frames and leave the boss in
        // state 2.
        b.state = 4;
        int x = GameScreen.playerX;
        assertTrue("knocked back by the charge", seen(h, 17, 120));
        assertEquals(2, b.state);
        h.frames(5);
        assertTrue(GameScreen.playerX != x);
    }

    @Test
    public void theBossRunsOffTwiceWhileThePlayerStandsThenFallsAndWinningShowsYouWin()
            throws Exception {
        Harness h = new Harness();
        h.startLevel(3);
        int runs = 0;
        for (int i = 0; i < 12000 && h.screen.screenState == 16; i++) {
            MobAgent b = h.boss();
            // Each run-off is boss state 10. During it, freezePlayer is set and 5 frames of RIGHT
            // move neither x nor the animation, and the flag clears once that boss has left.
            if (b != null && b.state == 10) {
                runs++;
                h.frame();
                assertTrue(MobAgent.freezePlayer);
                int x = GameScreen.playerX;
                h.hold(Harness.RIGHT, 5);
                assertEquals("the player stands still", x, GameScreen.playerX);
                assertEquals(0, GameScreen.player.animation);
                while (h.boss() == b) {
                    h.frame();
                }
                assertFalse(MobAgent.freezePlayer);
            } else if (b != null && b.state == 8 && MobAgent.bossAppearances == 3) {
                while (h.boss() == b) {
                    assertTrue("the third time it falls", b.state == 8 || b.state == -1);
                    h.frame();
                }
            }
            h.fight(1);
        }
        // After two run-offs the level completes, and highScores[3] gets 60000 minus 100 per
        // count. OK shows YOU WIN (state 29), and a second OK shows the main menu.
        assertEquals(2, runs);
        assertEquals(18, h.screen.screenState);
        assertEquals(60000 - 100 * h.screen.frameCounter, GameScreen.highScores[3]);

        h.press(Harness.OK);
        assertEquals(29, h.screen.screenState);
        assertTrue("YOU WIN", h.count(0xff0000, 0, 10, 128, 12) > 30);
        assertTrue("its text", h.count(0xffffff, 0, 50, 128, 60) > 100);
        h.press(Harness.OK);
        assertEquals(5, h.screen.screenState);
    }

    /** Fights until the boss begins to run off, and returns it. */
    private static MobAgent runningOff(Harness h) {
        for (int i = 0; i < 12000 && h.screen.screenState == 16; i++) {
            MobAgent b = h.boss();
            if (b != null && b.state == 10) {
                return b;
            }
            h.fight(1);
        }
        fail("the boss never ran off");
        return null;
    }

    /** Fights until the boss runs off and has gone; returns which appearance it was. */
    private static int firstRunOff(Harness h) {
        MobAgent b = runningOff(h);
        // The appearance count is read while the boss is still running, before it leaves.
        int appearance = MobAgent.bossAppearances;
        while (h.boss() == b) {
            h.frame();
        }
        return appearance;
    }

    @Test
    public void aRetryAfterGameOverMeetsTheBossAsTheFirstTime() throws Exception {
        Harness h = new Harness();
        h.startLevel(3);
        // A game over after the first run-off, followed by a retry, must count the boss's
        // appearance as 1 again.
        assertEquals(1, firstRunOff(h));
        GameScreen.healthBarWidth = 4;
        h.until(30, 3000);
        h.press(Harness.SOFT_LEFT);
        h.press(Harness.OK);
        h.until(16, 200);
        assertEquals("the same level", 3, GameScreen.levelIndex);
        assertEquals(1, firstRunOff(h));
    }

    @Test
    public void aLevelStartedAfterLeavingDuringTheRunOffLetsThePlayerMove() throws Exception {
        Harness h = new Harness();
        h.startLevel(3);
        // Leaves through the pause menu while freezePlayer is set and then starts level 2. A held
        // RIGHT must still move the player.
        runningOff(h);
        h.frame();
        assertTrue("the boss runs off", MobAgent.freezePlayer);
        h.press(Harness.SOFT_RIGHT);
        h.press(Harness.DOWN);
        h.press(Harness.OK);
        assertEquals(5, h.screen.screenState);
        h.startLevel(1);
        int x = GameScreen.playerX;
        h.hold(Harness.RIGHT, 20);
        assertTrue("the player walks", GameScreen.playerX > x);
    }
}
