import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The start: creates the game's canvas, runs its first stage and shows it. */
public class GameMIDlet extends MIDlet {

    private GameScreen screen;

    protected void startApp() {
        if (screen == null) {
            screen = new GameScreen(this);
            screen.setupState(0);
            Display.getDisplay(this).setCurrent(screen);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
