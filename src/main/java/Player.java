import javax.microedition.lcdui.Graphics;

/**
 * An animated instance of a Sprite, placed by its feet point x, y. Transform 2 mirrors it, as
 * TRANS_MIRROR does, and mirrors its hit boxes and moves with it.
 */
public class Player {

    public int      x, y, animation, frame;

    private Sprite  sprite;
    private int     transform, elapsed;

    public Player(Sprite sprite) {
        this.sprite = sprite;
        sprite.parse();
    }

    public void setAnimation(int animation) {
        this.animation = animation;
        frame   = 0;
        elapsed = 0;
    }

    public int getAnimation() {
        return animation;
    }

    /** Runs the animation on by ms; false when it ended or wrapped on this call. */
    public boolean advance(int ms) {
        int[] times = sprite.animTimes[animation];
        boolean running = true;
        elapsed += ms;
        while (elapsed >= times[frame]) {
            elapsed -= times[frame];
            if (++frame >= times.length) {
                frame = 0;
                running = false;
            }
        }
        return running;
    }

    /** Moves by the current frame's offset. */
    public void update() {
        int[] f = current();
        x += (transform == 2) ? -f[Sprite.DX] : f[Sprite.DX];
        y += f[Sprite.DY];
    }

    public void draw(Graphics g) {
        int[] f = current();
        int left = (transform == 2) ? x - (f[Sprite.W] - f[Sprite.AX]) : x - f[Sprite.AX];
        if (sprite.image != null) {
            g.drawRegion(sprite.image, f[Sprite.SX], f[Sprite.SY], f[Sprite.W], f[Sprite.H],
                         transform, left, y - f[Sprite.AY], Graphics.TOP | Graphics.LEFT);
        }
    }

    public void setTransform(int transform) {
        this.transform = transform;
    }

    public int getFrameId() {
        return sprite.animFrames[animation][frame];
    }

    /** Fills out with the current frame's boxes of zone, relative to x, y; returns the count. */
    public int collectHitboxes(Hitbox[] out, int zone) {
        int[] b = sprite.boxes[getFrameId()];
        int count = 0;
        for (int i = 0; i < b.length && count < out.length; i += 5) {
            if (b[i] == zone) {
                Hitbox box = out[count++];
                box.width  = b[i + 3];
                box.height = b[i + 4];
                box.x = (transform == 2) ? -b[i + 1] - box.width : b[i + 1];
                box.y = b[i + 2];
            }
        }
        return count;
    }

    public int getFrameWidth(int frameId) {
        return sprite.frames[frameId][Sprite.W];
    }

    public int getHeight(int frameId) {
        return sprite.frames[frameId][Sprite.H];
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    private int[] current() {
        return sprite.frames[getFrameId()];
    }
}
