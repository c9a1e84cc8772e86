import javax.microedition.lcdui.Graphics;

/**
 * A small picture made from data: per tile a width, a height, a frame count and an RGB colour of
 * three bytes per frame, after a first byte holding the number of tiles.
 */
public class Tile {

    private int   width, height;
    private int[] colors;

    public static Tile[] create(byte[] data) {
        Tile[] tiles = new Tile[data[0] & 0xff];
        int pos = 1;
        for (int i = 0; i < tiles.length; i++) {
            Tile t = tiles[i] = new Tile();
            t.width  = data[pos++] & 0xff;
            t.height = data[pos++] & 0xff;
            t.colors = new int[data[pos++] & 0xff];
            for (int f = 0; f < t.colors.length; f++, pos += 3) {
                t.colors[f] = ((data[pos] & 0xff) << 16) | ((data[pos + 1] & 0xff) << 8)
                              | (data[pos + 2] & 0xff);
            }
        }
        return tiles;
    }

    public void draw(Graphics g, int x, int y, int frame) {
        g.setColor(colors[frame]);
        g.fillRect(x, y, width, height);
    }
}
