import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Loads the game's resources from the jar: /res/ID.png for an image and /res/ID for data. Images
 * stay cached until clearCache().
 */
public final class ResourceLoader {

    private static Hashtable images = new Hashtable();

    private ResourceLoader() {
    }

    /** The image with this id, or null when it can't be read. */
    public static Image loadImage(int id) {
        Integer key = new Integer(id);
        Image image = (Image) images.get(key);
        if (image == null) {
            try {
                image = Image.createImage("/res/" + id + ".png");
                images.put(key, image);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return image;
    }

    /** The bytes of the data resource with this id, or null when it can't be read. */
    public static byte[] loadData(int id) {
        InputStream in = ResourceLoader.class.getResourceAsStream("/res/" + id);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            for (int n; (n = in.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    /** A sprite definition on the sheet image with this id; its data is set by the caller. */
    public static Sprite loadSprite(int id) {
        return new Sprite(loadImage(id));
    }

    public static void clearCache() {
        images.clear();
    }
}
