import javax.microedition.lcdui.Image;

/**
 * A sprite's definition: the sheet image and data, the bytes of its frames, hit boxes and
 * animations. Layout of data, one byte a field unless said:
 * frame count; per frame the sheet region x, y, width, height, the feet point x (signed) and y
 * within it, the move per update dx, dy (signed), the box count and per box zone, x, y (signed,
 * from the feet), width, height; then the animation count and per animation its length and per
 * step a frame id and a duration in 10 ms.
 */
public class Sprite {

    static final int SX = 0, SY = 1, W = 2, H = 3, AX = 4, AY = 5, DX = 6, DY = 7;

    public Image    image;
    public byte[]   data;

    int[][]         frames, boxes, animFrames, animTimes;

    private int     pos;

    public Sprite(Image image) {
        this.image = image;
    }

    /** Reads data into the tables once. */
    void parse() {
        if (frames != null) {
            return;
        }
        pos = 0;
        frames = new int[next()][8];
        boxes  = new int[frames.length][];
        for (int f = 0; f < frames.length; f++) {
            frames[f][SX] = next();
            frames[f][SY] = next();
            frames[f][W]  = next();
            frames[f][H]  = next();
            frames[f][AX] = data[pos++];
            frames[f][AY] = next();
            frames[f][DX] = data[pos++];
            frames[f][DY] = data[pos++];
            boxes[f] = new int[next() * 5];
            for (int b = 0; b < boxes[f].length; b++) {
                boxes[f][b] = (b % 5 == 1 || b % 5 == 2) ? data[pos++] : next();
            }
        }
        animFrames = new int[next()][];
        animTimes  = new int[animFrames.length][];
        for (int a = 0; a < animFrames.length; a++) {
            animFrames[a] = new int[next()];
            animTimes[a]  = new int[animFrames[a].length];
            for (int s = 0; s < animFrames[a].length; s++) {
                animFrames[a][s] = next();
                animTimes[a][s]  = next() * 10;
            }
        }
    }

    private int next() {
        return data[pos++] & 0xff;
    }
}
