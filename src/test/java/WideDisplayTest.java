/*
 * Starts a resizable 320x240 device and checks that the first frame draws more than 100 red
 * pixels, the not-supported notice, in a 240x30 box at y 100.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class WideDisplayTest {

    @Test
    public void aDisplayWiderThan240ShowsTheNotSupportedNotice() throws Exception {
        Harness h = new Harness("--resizableDevice", "320", "240");
        assertEquals(320, h.screen.getWidth());
        h.frame();
        assertTrue(h.count(0xff0000, 40, 100, 240, 30) > 100);
    }
}
