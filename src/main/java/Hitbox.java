/** A rectangle: x, y, width, height. */
public class Hitbox {

    public int x, y, width, height;

    public Hitbox() {
    }

    /** Fills a (a new array when null) with n boxes and returns it. */
    public static Hitbox[] createArray(Hitbox[] a, int n) {
        if (a == null) {
            a = new Hitbox[n];
        }
        for (int i = 0; i < n; i++) {
            a[i] = new Hitbox();
        }
        return a;
    }

    public boolean intersects(Hitbox b) {
        return BaseGameCanvas.rectsOverlap(x, y, width, height, b.x, b.y, b.width, b.height);
    }
}
