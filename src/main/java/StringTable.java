/** The game's texts: a UTF-8 data resource with one string a line, the line number its index. */
public class StringTable {

    private String[] strings;

    public StringTable(int id) {
        String text;
        try {
            text = new String(ResourceLoader.loadData(id), "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            text = "";
        }
        int count = 1;
        for (int i = text.indexOf('\n'); i >= 0; i = text.indexOf('\n', i + 1)) {
            count++;
        }
        strings = new String[count];
        int start = 0;
        for (int i = 0; i < count; i++) {
            int end = text.indexOf('\n', start);
            strings[i] = text.substring(start, (end < 0) ? text.length() : end);
            start = end + 1;
        }
    }

    public String get(int index) {
        return (index < strings.length) ? strings[index] : "";
    }
}
