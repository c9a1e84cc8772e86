import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A bitmap font drawn in its own palette colour, whatever the Graphics colour. Data layout, a byte
 * a field: palette index of the ink, glyph height, first character, glyph count, the width of each
 * glyph, then each glyph's rows, each row whole bytes of pixels, most significant bit leftmost.
 * Glyphs stand one pixel apart.
 */
public class BitmapFont {

    private static int[] palette = { 0xffffff, 0xffffff, 0xffffff, 0xffffff };

    private int     ink, height, first;
    private int[]   widths, offsets;
    private byte[]  data;
    private int     glyphStart;
    private Image   strip;
    private int     stripColor;

    public static BitmapFont create(byte[] data) {
        BitmapFont f = new BitmapFont();
        f.data   = data;
        f.ink    = data[0] & 0xff;
        f.height = data[1] & 0xff;
        f.first  = data[2] & 0xff;
        f.widths  = new int[data[3] & 0xff];
        f.offsets = new int[f.widths.length + 1];
        for (int i = 0; i < f.widths.length; i++) {
            f.widths[i]      = data[4 + i] & 0xff;
            f.offsets[i + 1] = f.offsets[i] + f.widths[i];
        }
        f.glyphStart = 4 + f.widths.length;
        return f;
    }

    public static void setPaletteColor(int index, int rgb) {
        palette[index] = rgb;
    }

    public int stringWidth(String s) {
        return substringWidth(s, 0, s.length());
    }

    public int stringHeight(String s) {
        return height;
    }

    public int substringWidth(String s, int start, int len) {
        int w = 0;
        for (int i = start; i < start + len; i++) {
            w += widths[glyph(s.charAt(i))] + 1;
        }
        return (w > 0) ? w - 1 : 0;
    }

    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= stringWidth(s) / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= stringWidth(s);
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= height / 2;
        } else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            y -= height;
        }
        Image img = strip();
        for (int i = 0; i < s.length(); i++) {
            int c = glyph(s.charAt(i));
            if (widths[c] > 0) {
                g.drawRegion(img, offsets[c], 0, widths[c], height, 0, x, y,
                             Graphics.TOP | Graphics.LEFT);
            }
            x += widths[c] + 1;
        }
    }

    /** Lower case falls back to upper case, anything else missing to the first glyph. */
    private int glyph(char ch) {
        int c = ch - first;
        if ((c < 0 || c >= widths.length) && ch >= 'a' && ch <= 'z') {
            c = ch - 32 - first;
        }
        return (c < 0 || c >= widths.length) ? 0 : c;
    }

    /** All glyphs side by side in the ink's current colour, remade when that colour changes. */
    private Image strip() {
        int color = palette[ink];
        if (strip == null || stripColor != color) {
            int w = offsets[widths.length];
            int[] argb = new int[w * height];
            int pos = glyphStart;
            for (int c = 0; c < widths.length; c++) {
                int rowBytes = (widths[c] + 7) / 8;
                for (int row = 0; row < height; row++, pos += rowBytes) {
                    for (int col = 0; col < widths[c]; col++) {
                        if ((data[pos + col / 8] & (0x80 >> (col % 8))) != 0) {
                            argb[row * w + offsets[c] + col] = 0xff000000 | color;
                        }
                    }
                }
            }
            strip      = Image.createRGBImage(argb, w, height, true);
            stripColor = color;
        }
        return strip;
    }
}
