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

    private int held;

    /** Keeps keyCode down from now on (0 for none), letting go of the one held before. */
    public void holdOnly(int keyCode) {
        if (held != keyCode) {
            if (held != 0) {
                screen.keyReleased(held);
            }
            if (keyCode != 0) {
                screen.keyPressed(keyCode);
            }
            held = keyCode;
        }
    }

    /**
     * Presses keyCode once the player stands or walks again, until the player's animation becomes
     * animation, at most five times: a blow taken or an idle loop ending on that frame cancels it.
     */
    public boolean act(int keyCode, int animation) {
        for (int tries = 0; tries < 5; tries++) {
            for (int i = 0; i < 50 && GameScreen.player.animation > 2; i++) {
                frame();
            }
            screen.keyPressed(keyCode);
            frame();
            screen.keyReleased(keyCode);
            if (GameScreen.player.animation == animation) {
                return true;
            }
            frame();
        }
        return false;
    }

    /** The boss while it is on the field, or null. */
    public MobAgent boss() {
        for (int i = 0; screen.enemies != null && i < screen.enemies.size(); i++) {
            MobAgent e = (MobAgent) screen.enemies.elementAt(i);
            if (e.kind == 2) {
                return e;
            }
        }
        return null;
    }

    /** The enemy nearest the player on the map, or null. */
    public MobAgent nearestEnemy() {
        MobAgent best = null;
        int px = screen.tileMap.x + GameScreen.playerX;
        for (int i = 0; i < screen.enemies.size(); i++) {
            MobAgent e = (MobAgent) screen.enemies.elementAt(i);
            if (e.state != -1 && (best == null || Math.abs(e.x - px) < Math.abs(best.x - px))) {
                best = e;
            }
        }
        return best;
    }

    /**
     * Plays as a player would: lines up with the nearest enemy, turns to it and punches, and
     * otherwise lets the walk to the next wave run. Stops when play (state 16) ends.
     */
    public void fight(int limit) {
        for (int i = 0; i < limit && screen.screenState == 16; i++) {
            MobAgent e = nearestEnemy();
            int key = 0;
            if (e != null) {
                int dx = e.x - (screen.tileMap.x + GameScreen.playerX);
                int dy = e.y - GameScreen.playerY;
                if (Math.abs(dy) > 3) {
                    key = (dy < 0) ? UP : DOWN;
                } else if ((dx > 0) != GameScreen.facingRight
                           || (Math.abs(dx) > 44 && GameScreen.playerX > 30 && GameScreen.playerX < 80)) {
                    key = (dx > 0) ? RIGHT : LEFT;
                } else if (i % 4 == 0) {
                    key = '5';
                }
            }
            holdOnly(key);
            frame();
            if (key == '5') {
                holdOnly(0);
            }
        }
        holdOnly(0);
    }

    /**
     * From the start or the main menu through the menus into play on level index (unlocked
     * beforehand), until the opening bands have gone.
     */
    public void startLevel(int index) {
        GameScreen.unlockedLevels = Math.max(GameScreen.unlockedLevels, index);
        if (screen.screenState != 5) {
            toMainMenu();
        }
        choose(0);
        press(OK);
        press(OK);
        for (int i = 0; i < index; i++) {
            press(DOWN);
        }
        press(OK);
        press(OK);
        until(16, 200);
        for (int i = 0; i < 60 && !screen.transitionDone; i++) {
            frame();
        }
    }

    /** From the start to the main menu. */
    public void toMainMenu() {
        until(4, 400);
        press(OK);
    }
}
