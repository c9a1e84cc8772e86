/** What a knocked-down carrier drops: count items at map x, y. */
public class Particle {

    public int x, y, count;

    public Particle(int count, int x, int y) {
        this.count = count;
        this.x     = x;
        this.y     = y;
    }
}
