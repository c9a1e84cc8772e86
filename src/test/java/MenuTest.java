/*
 * Checks the main menu and the screens it opens, each test starting at the main menu (state 5).
 * The cursor wraps between the first and fifth items and marks its item in red. Help scrolls one
 * line per key, with arrows showing where more text lies. About shows text, and Exit asks before
 * the MIDlet ends.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MenuTest {


    @Test
    public void cursorWrapsBothWaysAndItsItemIsRed() throws Exception {
        Harness h = new Harness();
        h.toMainMenu();
        h.choose(-1);
        h.frame();
        assertTrue(h.redOnMenuRow(0) > 0);
        assertEquals(0, h.redOnMenuRow(4));

        h.press(Harness.UP);
        assertTrue("UP from PLAY wraps to EXIT", h.redOnMenuRow(4) > 0);
        assertEquals(0, h.redOnMenuRow(0));
        h.press(Harness.DOWN);
        assertTrue("DOWN from EXIT wraps to PLAY", h.redOnMenuRow(0) > 0);
        h.press(Harness.DOWN);
        assertTrue(h.redOnMenuRow(1) > 0);
    }

    @Test
    public void helpScrollsOneLineAKeyWithArrowsAndBackReturns() throws Exception {
        Harness h = new Harness();
        h.toMainMenu();
        h.choose(1);
        assertEquals(7, h.screen.screenState);
        h.frame();
        // Arrows sit 10 px below a 96 px text box that starts at y 30. Each is measured in a 7x5
        // box, down at x 55 and up at x 65, and a drawn arrow fills all 35 pixels.
        int arrowRow = 30 + 96 + 10;
        assertTrue("more below: down arrow", h.count(0xffffff, 55, arrowRow, 7, 5) == 35);
        assertEquals("nothing above: no up arrow", 0, h.count(0xffffff, 65, arrowRow, 7, 5));

        int top = GameScreen.listY;
        // One DOWN scrolls by one line, moving listY up 12 px.
        h.press(Harness.DOWN);
        assertEquals(1, GameScreen.listScroll);
        assertEquals(top - 12, GameScreen.listY);
        assertTrue("scrolled: up arrow", h.count(0xffffff, 65, arrowRow, 7, 5) == 35);
        // The strip from y 126 to 129, below the box, must stay free of text after scrolling.
        assertEquals("text is clipped to its box", 0, h.count(0xffffff, 0, 126, 60, 4));

        // Forty presses run past the end, so the scroll stops at listItemCount - listVisibleCount.
        for (int i = 0; i < 40; i++) {
            h.press(Harness.DOWN);
        }
        assertEquals(GameScreen.listItemCount - GameScreen.listVisibleCount, GameScreen.listScroll);
        assertEquals("at the end: no down arrow", 0, h.count(0xffffff, 55, arrowRow, 7, 5));
        h.press(Harness.UP);
        assertEquals(GameScreen.listItemCount - GameScreen.listVisibleCount - 1, GameScreen.listScroll);

        h.press(Harness.SOFT_RIGHT);
        assertEquals(5, h.screen.screenState);
    }

    @Test
    public void aboutShowsItsTextAndBackReturns() throws Exception {
        Harness h = new Harness();
        h.toMainMenu();
        h.choose(3);
        assertEquals(10, h.screen.screenState);
        h.frame();
        assertTrue(h.count(0xffffff, 0, 30, 128, 96) > 100);
        h.press(Harness.SOFT_RIGHT);
        assertEquals(5, h.screen.screenState);
    }

    @Test
    public void exitNoReturnsToMenuYesEndsTheMidlet() throws Exception {
        Harness h = new Harness();
        h.toMainMenu();
        h.choose(4);
        assertEquals(12, h.screen.screenState);
        h.press(Harness.SOFT_RIGHT);
        assertEquals(5, h.screen.screenState);

        h.choose(4);
        assertEquals(12, h.screen.screenState);
        h.press(Harness.SOFT_LEFT);
        // Yes ends the MIDlet, so the bridge no longer reports it as the current one.
        assertNotSame(Harness.midlet, org.microemu.MIDletBridge.getCurrentMIDlet());
    }
}
