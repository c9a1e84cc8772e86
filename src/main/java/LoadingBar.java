/** Counts the steps of a load on a canvas, wrapping after the last one. */
public class LoadingBar {

    private int steps, step;

    public LoadingBar(BaseGameCanvas canvas, int steps) {
        this.steps = steps;
    }

    public void update() {
        step = (step + 1) % steps;
    }
}
