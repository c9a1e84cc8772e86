/*
 * Checks the level list reached through PLAY's two text pages (states 26 and 27). With unlocked
 * set to n, the cursor stops at index n and 3 - n levels show the lock, 100 grey pixels each: n =
 * 0 gives 300 and n = 2 gives 100.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PlayMenuTest {

    private static final int LOCK = 0x909090;

    private static Harness toLevelSelect(int unlocked) throws Exception {
        Harness h = new Harness();
        GameScreen.unlockedLevels = unlocked;
        h.toMainMenu();
        h.choose(0);
        assertEquals(26, h.screen.screenState);
        h.frame();
        assertTrue("RAVI page text", h.count(0xffffff, 0, 30, 128, 96) > 100);
        h.press(Harness.OK);
        assertEquals(27, h.screen.screenState);
        h.press(Harness.OK);
        assertEquals(15, h.screen.screenState);
        return h;
    }

    @Test
    public void onlyUnlockedLevelsCanBeChosenAndLockedOnesShowTheLock() throws Exception {
        Harness h = toLevelSelect(0);
        h.press(Harness.DOWN);
        assertEquals(0, GameScreen.levelIndex);
        assertEquals(3 * 100, h.count(LOCK, 0, 0, 128, 160));
        h.press(Harness.SOFT_RIGHT);
        assertEquals(5, h.screen.screenState);

        h = toLevelSelect(2);
        for (int i = 0; i < 3; i++) {
            h.press(Harness.DOWN);
        }
        assertEquals(2, GameScreen.levelIndex);
        assertEquals(100, h.count(LOCK, 0, 0, 128, 160));
        h.press(Harness.UP);
        assertEquals(1, GameScreen.levelIndex);

        // Choosing level 2 opens its intro (28) and then loading (32), with levelIndex kept at 1.
        h.press(Harness.OK);
        assertEquals(28, h.screen.screenState);
        assertTrue("level intro text", h.count(0xffffff, 0, 25, 128, 100) > 100);
        h.press(Harness.OK);
        assertEquals(32, h.screen.screenState);
        assertEquals(1, GameScreen.levelIndex);
    }
}
