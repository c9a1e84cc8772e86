/*
 * Checks that the unlocked count and the four high scores survive a restart in record 0, and that
 * the high-score screen draws them and clears them only after a yes. record() builds the expected
 * record bytes, and drawnWidth() measures the text on one score row so that a long score can be
 * told from a zero. The test runs in sequence: the first Harness saves, a second one reads the
 * record back, then the screen is opened and the reset is first declined and then accepted.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class HighScoresTest {

    /**
     * Packs five big-endian ints into a 256-byte record in this order: unlocked count, then scores
     * 0 to 3. Int i fills bytes 4*i to 4*i+3, so 51000 (0xC738) lands in bytes 4 to 7 as 0, 0,
     * 0xC7, 0x38, and bytes 20 onward stay zero.
     */
    private static byte[] record(int unlocked, int[] scores) {
        byte[] b = new byte[256];
        int[] values = { unlocked, scores[0], scores[1], scores[2], scores[3] };
        for (int i = 0; i < values.length; i++) {
            for (int k = 0; k < 4; k++) {
                b[i * 4 + k] = (byte) (values[i] >> (24 - 8 * k));
            }
        }
        return b;
    }

    /** Width of the drawn text on a score row. */
    private static int drawnWidth(Harness h, int level) {
        // Rows are 25 px apart and the probe sits 12 px into a row, so index 0 is probed at y 47
        // and index 3 at y 122. A row with no white pixels gives 128 minus... rather, right - left
        // = -1 - 128 = -129.
        int y = 60 + (level - 1) * 25 + 12, left = 128, right = -1;
        for (int x = 0; x < 128; x++) {
            if (h.count(0xffffff, x, y, 1, 10) > 0) {
                left = Math.min(left, x);
                right = x;
            }
        }
        return right - left;
    }

    @Test
    public void savedScoresShowAndResetAsksYesClearsAndSavesNoKeeps() throws Exception {
        Harness first = new Harness();
        assertNull("a first start finds no record and keeps the defaults", first.screen.loadRecord(0));
        assertArrayEquals(new int[4], GameScreen.highScores);
        // The first and fourth scores are long and the middle two are zero, which the width
        // comparisons below rely on.
        first.screen.saveRecord(0, record(2, new int[] { 51000, 0, 0, 48700 }));

        // a restart reads record 0 back
        GameScreen.unlockedLevels = 0;
        GameScreen.highScores = new int[4];
        Harness h = new Harness();
        assertEquals(2, GameScreen.unlockedLevels);
        assertArrayEquals(new int[] { 51000, 0, 0, 48700 }, GameScreen.highScores);

        h.toMainMenu();
        // Menu item 2 opens the high-score screen, state 8.
        h.choose(2);
        assertEquals(8, h.screen.screenState);
        h.frame();
        // A drawn 51000 or 48700 must be more than 10 px wider than the drawn 0 on the
        // neighbouring row.
        assertTrue(drawnWidth(h, 0) > drawnWidth(h, 1) + 10);
        assertTrue(drawnWidth(h, 3) > drawnWidth(h, 2) + 10);

        // The left soft key asks to reset (state 20), and the right soft key answers no and keeps
        // the scores.
        h.press(Harness.SOFT_LEFT);
        assertEquals(20, h.screen.screenState);
        h.press(Harness.SOFT_RIGHT);
        assertEquals(8, h.screen.screenState);
        assertEquals(51000, GameScreen.highScores[0]);

        // Ask, then yes: the scores clear and record 0 is rewritten, with the unlocked count still
        // 2.
        h.press(Harness.SOFT_LEFT);
        h.press(Harness.SOFT_LEFT);
        assertEquals(8, h.screen.screenState);
        assertArrayEquals(new int[4], GameScreen.highScores);
        byte[] saved = h.screen.loadRecord(0);
        assertArrayEquals(record(2, new int[4]), saved);

        h.press(Harness.SOFT_RIGHT);
        assertEquals(5, h.screen.screenState);
    }
}
