/*
 * Checks the start sequence: the MIDlet's first screen is a GameScreen, states 0, 1, 2 and 4
 * follow in that order, PRESS OK blinks, and OK opens the main menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {

    @Test
    public void titleLogoSplashThenIntroWithBlinkingPressOkThenMenu() throws Exception {
        Harness h = new Harness();
        assertSame(GameScreen.class, Harness.started.getClass());
        int[] seen = new int[5];
        int order = 0;
        for (int i = 0; i < 400 && h.screen.screenState != 4; i++) {
            h.frame();
            // Each state is recorded only when it differs from the previous one. The final 0 in
            // the expected array is the fifth slot, which no later state fills.
            if (order == 0 || seen[order - 1] != h.screen.screenState) {
                seen[order++] = h.screen.screenState;
            }
        }
        assertArrayEquals(new int[] { 0, 1, 2, 4, 0 }, seen);

        int lit = 0, dark = 0;
        // Over 21 frames, the red text must be drawn at least 8 times and absent at least 8 times.
        for (int i = 0; i < 21; i++) {
            h.frame();
            if (h.count(0xff0000, 30, 145, 70, 15) > 0) lit++; else dark++;
        }
        assertTrue("PRESS OK shows and hides", lit >= 8 && dark >= 8);

        h.frames(10);
        assertEquals(4, h.screen.screenState);
        h.press(Harness.OK);
        assertEquals(5, h.screen.screenState);
    }
}
