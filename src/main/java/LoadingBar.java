/** Counts the steps of a load on a canvas, wrapping after the last one. */
public class LoadingBar {

    private BaseGameCanvas canvas;
    private int            steps, step;

    public LoadingBar(BaseGameCanvas canvas, int steps) {
        this.canvas = canvas;
        this.steps  = steps;
    }

    public void update() {
        step = (step + 1) % steps;
    }
}
