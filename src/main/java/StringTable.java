import java.util.Vector;

/** The game's texts: a UTF-8 data resource with one string a line, the line number its index. */
public class StringTable {

    private Vector strings = new Vector();

    public StringTable(int id) {
        String text;
        try {
            text = new String(ResourceLoader.loadData(id), "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            text = "";
        }
        int start = 0;
        for (int end; (end = text.indexOf('\n', start)) >= 0; start = end + 1) {
            strings.addElement(text.substring(start, end));
        }
        strings.addElement(text.substring(start));
    }

    public String get(int index) {
        return (index < strings.size()) ? (String) strings.elementAt(index) : "";
    }
}
