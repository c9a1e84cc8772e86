import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

/**
 * The level's tile map, drawn through a view of the screen's size from map position x, y. When the
 * tile set image holds a second row of tiles, each tile of the first row animates into the one
 * below it and back.
 */
public class TileMap {

    public int          x, y;

    private int         viewW, viewH, tileCount, animRow;
    private long        lastStep;
    private int[]       animated;
    private TiledLayer  layer;

    private TileMap(int viewW, int viewH) {
        this.viewW = viewW;
        this.viewH = viewH;
    }

    public static TileMap create(int viewW, int viewH) {
        return new TileMap(viewW, viewH);
    }

    public void init(int cols, int rows, Image image, int tileW, int tileH) {
        layer     = new TiledLayer(cols, rows, image, tileW, tileH);
        tileCount = image.getWidth() / tileW;
        if (image.getHeight() >= 2 * tileH) {
            animated = new int[tileCount + 1];
            for (int t = 1; t <= tileCount; t++) {
                animated[t] = layer.createAnimatedTile(t);
            }
        }
    }

    public void setCell(int col, int row, int tileId) {
        layer.setCell(col, row, (animated != null && tileId > 0) ? animated[tileId] : tileId);
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /** Steps the animated tiles once every periodMs; 0 stops them on the first row. */
    public void animate(int periodMs) {
        long now = System.currentTimeMillis();
        if (animated == null || (periodMs != 0 && now - lastStep < periodMs)) {
            return;
        }
        lastStep = now;
        animRow  = (periodMs == 0) ? 0 : 1 - animRow;
        for (int t = 1; t <= tileCount; t++) {
            layer.setAnimatedTile(animated[t], t + animRow * tileCount);
        }
    }

    public void draw(Graphics g) {
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.clipRect(0, 0, viewW, viewH);
        layer.setPosition(-x, -y);
        layer.paint(g);
        g.setClip(cx, cy, cw, ch);
    }
}
