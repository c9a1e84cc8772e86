import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Canvas base for the game: the frame loop, key latching, a bit reader over readBuffer, an int
 * writer over writeBuffer, record store access and the level file reader.
 */
public abstract class BaseGameCanvas extends Canvas implements Runnable {

    /** Milliseconds between two frames. */
    private static final int FRAME_MS = 60;

    private MIDlet            midlet;
    private Thread            loop;

    /** Milliseconds since the last frame. */
    public int                frameTime;
    /** True when a key went down or up since the previous updateKeys(). */
    public boolean            keyChanged;
    public int                screenWidth, screenHeight;

    /** readOffset counts bits; writeOffset counts bytes. */
    public byte[]             readBuffer;
    public int                readOffset;
    public byte[]             writeBuffer;
    public int                writeOffset;

    /** One bit per key byte: the game actions 1 to 8 and the key codes 16 to 29. */
    private int               keysHeld, keysDown, keysUp, framePressed, frameReleased;

    public BaseGameCanvas(MIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        screenWidth  = getWidth();
        screenHeight = getHeight();
    }

    public abstract void update();

    public abstract void render(Graphics g);

    public abstract void initTiles(int tileCount, int imageId, int tileW, int tileH);

    public abstract void setTileRow(int row);

    public abstract void initMap(int cols, int rows);

    public abstract void setTile(int col, int row, int tileId);

    public abstract void allocMapData(int mapIdx, int count);

    public abstract void readMapData(int mapIdx, int screenX, int screenY);

    /** Stage 0 starts the frame loop. */
    public void setupState(int stage) {
        if (stage == 0 && loop == null) {
            loop = new Thread(this);
            loop.start();
        }
    }

    /** Runs a frame every FRAME_MS while the canvas is shown. */
    public void run() {
        long last = System.currentTimeMillis();
        while (loop == Thread.currentThread()) {
            long now = System.currentTimeMillis();
            if (isShown()) {
                frameTime = (int) (now - last);
                update();
                repaint();
                serviceRepaints();
            }
            last = now;
            long wait = FRAME_MS - (System.currentTimeMillis() - now);
            try {
                Thread.sleep(wait > 1 ? wait : 1);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    protected void paint(Graphics g) {
        render(g);
    }

    protected void hideNotify() {
        setupState(1);
    }

    public void refresh() {
        repaint();
    }

    public void exitApp(int code) {
        loop = null;
        midlet.notifyDestroyed();
    }

    private int keyBits(int keyCode) {
        if (keyCode >= '0' && keyCode <= '9') {
            return 1 << (16 + keyCode - '0');
        }
        switch (keyCode) {
        case -6: return 1 << 27;
        case -7: return 1 << 29;
        default: break;
        }
        int bits = (keyCode == -5) ? 1 << 28 : 0;
        try {
            bits |= 1 << getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            // not a key of this device
        }
        return bits & ~1;
    }

    protected synchronized void keyPressed(int keyCode) {
        int bits = keyBits(keyCode);
        keysHeld |= bits;
        keysDown |= bits;
    }

    protected synchronized void keyReleased(int keyCode) {
        int bits = keyBits(keyCode);
        keysHeld &= ~bits;
        keysUp   |= bits;
    }

    /** Latches the presses and releases since the last call as this frame's. */
    public synchronized void updateKeys() {
        framePressed  = keysDown;
        frameReleased = keysUp;
        keysDown      = 0;
        keysUp        = 0;
        keyChanged    = (framePressed | frameReleased) != 0;
    }

    public boolean isKeyPressed(byte key)  { return (framePressed & (1 << key)) != 0; }

    public boolean isKeyHeld(byte key)     { return (keysHeld & (1 << key)) != 0; }

    public boolean isKeyReleased(byte key) { return (frameReleased & (1 << key)) != 0; }

    /** Reads n bits, most significant first, from readBuffer at bit readOffset. */
    public int readBits(int n) {
        int value = 0;
        for (int i = 0; i < n; i++, readOffset++) {
            value = (value << 1) | ((readBuffer[readOffset >> 3] >> (7 - (readOffset & 7))) & 1);
        }
        return value;
    }

    public boolean readBoolean() {
        return readBits(1) != 0;
    }

    public int readInt() {
        return readBits(32);
    }

    public void writeInt(int value) {
        for (int shift = 24; shift >= 0; shift -= 8) {
            writeBuffer[writeOffset++] = (byte) (value >> shift);
        }
    }

    /** Record id n of the game's record store, or null when it is missing. */
    public byte[] loadRecord(int id) {
        try {
            RecordStore store = RecordStore.openRecordStore("game", true);
            try {
                return store.getNumRecords() > id ? store.getRecord(id + 1) : null;
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }

    public void saveRecord(int id, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore("game", true);
            while (store.getNumRecords() <= id) {
                store.addRecord(null, 0, 0);
            }
            store.setRecord(id + 1, data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads a level file into the callbacks. Layout, in bits: tile count 16, tile set image id 16,
     * tile width 8, tile height 8; one solid flag per tile id 1 to the count; columns 16, rows 16;
     * a tile id of 8 per cell, row by row; then two tables (waves, groups), each a count of 16 and
     * per entry x 16, y 16 and the fields readMapData reads.
     */
    public void loadLevel(int id) {
        readBuffer = ResourceLoader.loadData(id);
        readOffset = 0;
        int tiles = readBits(16);
        initTiles(tiles, readBits(16), readBits(8), readBits(8));
        for (int t = 1; t <= tiles; t++) {
            setTileRow(t);
        }
        int cols = readBits(16);
        int rows = readBits(16);
        initMap(cols, rows);
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                setTile(c, r, readBits(8));
            }
        }
        for (int table = 0; table < 2; table++) {
            int count = readBits(16);
            allocMapData(table, count);
            for (int i = 0; i < count; i++) {
                int x = readBits(16);
                readMapData(table, x, readBits(16));
            }
        }
        readBuffer = null;
    }

    public static void drawImage(Graphics g, Image img, int x, int y, int anchor) {
        if (img != null) {
            g.drawImage(img, x, y, anchor);
        }
    }

    public static boolean rectsOverlap(int x1, int y1, int w1, int h1,
                                       int x2, int y2, int w2, int h2) {
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }
}
