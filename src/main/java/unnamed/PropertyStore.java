package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * Key/value pairs read from UTF-8 "key=value" lines; each load merges into what is already held.
 */
public class PropertyStore {
    private Hashtable values = new Hashtable();

    /**
     * Blank lines and lines starting with '#' are skipped; a later key replaces an earlier one.
     * A null stream (a missing resource) throws.
     */
    public void load(InputStream stream) throws IOException {
        if (stream == null) {
            throw new IOException("No property stream");
        }
        LineReader in = new LineReader(new InputStreamReader(stream, "UTF-8"));
        try {
            String line;
            while ((line = in.readLine()) != null) {
                int sep = line.indexOf('=');
                // Lines with no '=' are skipped, which covers blank lines, and so are lines that
                // start with '='. The key is trimmed, but the value keeps its spaces.
                if (sep > 0 && line.charAt(0) != '#') {
                    values.put(line.substring(0, sep).trim(), unescape(line.substring(sep + 1)));
                }
            }
        } finally {
            // Runs even when a read throws partway, and then the pairs read before the failure
            // stay held.
            in.close();
        }
    }

    /** A backslash followed by n in a value stands for a line break. */
    private static String unescape(String value) {
        StringBuffer s = new StringBuffer();
        int from = 0;
        int at;
        // Example: the value a\nb, with a backslash, gives "a", a line break and then "b". Other
        // backslashes are kept as they are.
        while ((at = value.indexOf("\\n", from)) >= 0) {
            s.append(value.substring(from, at)).append('\n');
            from = at + 2;
        }
        return s.append(value.substring(from)).toString();
    }

    public String get(String key) {
        // Null for a key that no load has supplied.
        return (String) values.get(key);
    }
}
