/*
 * Plays level 2 and then level 3 to completion. Each scores 60000 minus 100 per count, lands in
 * its highScores slot, and raises the unlocked count by one. Record 0 then holds 3 in byte 3 and
 * the low 16 bits of the third score in bytes 14 and 15.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class LevelsTwoAndThreeTest {

    @Test
    public void eachPlaysThroughToLevelCompleteSavesItsScoreAndUnlocksTheNext() throws Exception {
        Harness h = new Harness();
        GameScreen.highScores = new int[4];
        h.startLevel(1);
        assertEquals(16, h.screen.screenState);
        h.fight(6000);
        assertEquals(18, h.screen.screenState);
        assertEquals(60000 - 100 * h.screen.frameCounter, GameScreen.highScores[1]);
        assertEquals(2, GameScreen.unlockedLevels);

        h.press(Harness.OK);
        assertEquals(15, h.screen.screenState);
        assertEquals("the cursor stands on level 3", 2, GameScreen.levelIndex);
        // Two OKs pass through the intro (28) to loading (32), and until() waits for play.
        h.press(Harness.OK);
        h.press(Harness.OK);
        h.until(16, 200);
        h.fight(6000);
        assertEquals(18, h.screen.screenState);
        assertEquals(3, GameScreen.unlockedLevels);
        byte[] saved = h.screen.loadRecord(0);
        assertEquals(3, saved[3]);
        int score = 60000 - 100 * h.screen.frameCounter;
        assertEquals(score, GameScreen.highScores[2]);
        assertEquals(score, ((saved[14] & 0xff) << 8) | (saved[15] & 0xff));
    }
}
