import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/** Lays text out in a font, word-wrapped to a width, and draws it line by line. */
public class TextRenderer {

    /** Width of the widest laid-out line. */
    public int          width;

    private GameScreen  screen;
    private BitmapFont  font;
    private Vector      lines = new Vector();

    public TextRenderer(GameScreen screen) {
        this.screen = screen;
    }

    public void setText(BitmapFont font, String text, int maxWidth) {
        this.font = font;
        lines.removeAllElements();
        width = 0;
        String line = null;
        int start = 0;
        while (start <= text.length()) {
            int end = text.indexOf(' ', start);
            if (end < 0) {
                end = text.length();
            }
            String word = text.substring(start, end);
            String joined = (line == null) ? word : line + " " + word;
            if (line != null && font.stringWidth(joined) > maxWidth) {
                addLine(line);
                joined = word;
            }
            line  = joined;
            start = end + 1;
        }
        addLine(line);
    }

    private void addLine(String line) {
        lines.addElement(line);
        width = Math.max(width, font.stringWidth(line));
    }

    public int lineHeight() {
        return font.stringHeight("") + 2;
    }

    public int lineCount() {
        return lines.size();
    }

    /** x is the block's left; with HCENTER each line is centred in width. */
    public void draw(Graphics g, int x, int y, int anchor) {
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            int lx = ((anchor & Graphics.HCENTER) != 0) ? x + (width - font.stringWidth(line)) / 2 : x;
            font.drawString(g, line, lx, y + i * lineHeight(), Graphics.TOP | Graphics.LEFT);
        }
    }
}
