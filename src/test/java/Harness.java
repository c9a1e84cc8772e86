import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game's MIDlet in MicroEmulator without a window, then hides its canvas so that its
 * frame loop idles, and drives a canvas of the same kind frame by frame.
 */
public class Harness {

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, OK = -5, SOFT_LEFT = -6,
                            SOFT_RIGHT = -7;

    public static MIDlet midlet;
    public static GameScreen started;

    public GameScreen screen;
    public Image      image;
    public Graphics   g;

    static synchronized void startMidlet(String... device) throws Exception {
        if (midlet != null) {
            return;
        }
        String[] args = new String[device.length + 3];
        args[0] = "--appclassloader";
        args[1] = "system";
        System.arraycopy(device, 0, args, 2, device.length);
        args[args.length - 1] = "GameMIDlet";
        Headless.main(args);
        for (int i = 0; i < 200 && !(current() instanceof GameScreen); i++) {
            Thread.sleep(20);
        }
        started = (GameScreen) current();
        midlet  = MIDletBridge.getCurrentMIDlet();
        Display.getDisplay(midlet).setCurrent(new Form("idle"));
        Thread.sleep(200);
    }

    private static Object current() {
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        return (m == null) ? null : Display.getDisplay(m).getCurrent();
    }

    /** A new canvas set up as the MIDlet sets up its own. */
    public Harness(String... device) throws Exception {
        startMidlet(device);
        screen = new GameScreen(midlet);
        screen.setupState(0);
        screen.frameTime = 60;
        image = Image.createImage(screen.getWidth(), screen.getHeight());
        g = image.getGraphics();
    }

    public void frame() {
        screen.update();
        screen.render(g);
    }

    public void frames(int n) {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    /** Runs frames until the screen state is state, at most limit of them. */
    public void until(int state, int limit) {
        for (int i = 0; i < limit && screen.screenState != state; i++) {
            frame();
        }
    }

    public void press(int keyCode) {
        screen.keyPressed(keyCode);
        frame();
        screen.keyReleased(keyCode);
        frame();
    }

    public void hold(int keyCode, int n) {
        screen.keyPressed(keyCode);
        frames(n);
        screen.keyReleased(keyCode);
        frame();
    }

    public int pixel(int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    /** Counts the pixels of rgb in a rectangle. */
    public int count(int rgb, int x, int y, int w, int h) {
        int[] px = new int[w * h];
        image.getRGB(px, 0, w, x, y, w, h);
        int n = 0;
        for (int i = 0; i < px.length; i++) {
            if ((px[i] & 0xffffff) == rgb) {
                n++;
            }
        }
        return n;
    }

    /** Red pixels on the main menu row of item i (rows at y 30, 50, ..., 110). */
    public int redOnMenuRow(int i) {
        return count(0xff0000, 0, 30 + i * 20, 128, 12);
    }

    /** Moves the main menu cursor to item i and confirms it; -1 only moves it to the top. */
    public void choose(int i) {
        for (int n = 0; n < 5 && redOnMenuRow(Math.max(i, 0)) == 0; n++) {
            press(DOWN);
        }
        if (i >= 0) {
            press(OK);
        }
    }

    /** From the start to the main menu. */
    public void toMainMenu() {
        until(4, 400);
        press(OK);
    }
}
