/*
 * Maps file extensions to MIME types from the /mime.types resource, read once into a single shared
 * instance when the class loads. Each line holds a type followed by whitespace-separated
 * extensions, and every extension is stored lower-cased as a key for the lower-cased type.
 * getMimeType strips one leading dot and matches case-insensitively, returning null for unknown or
 * null extensions.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

public class MimeTypes {
    private static MimeTypes instance = new MimeTypes();

    private Hashtable types = new Hashtable();

    private MimeTypes() {
        try {
            InputStream stream = getClass().getResourceAsStream("/mime.types");
            LineReader in = new LineReader(new InputStreamReader(stream));
            String line;
            while ((line = in.readLine()) != null) {
                // fieldSep stops at the first space, tab or form feed; a line with none, or
                // starting with one, is skipped, as is a type beginning with '#'.
                int fieldSep = 0;
                while ((fieldSep < line.length()) && (" \t\f".indexOf(line.charAt(fieldSep)) < 0)) {
                    ++fieldSep;
                }
                if (fieldSep > 0 && fieldSep < line.length()) {
                    String mimeType = line.substring(0, fieldSep);
                    if (mimeType.charAt(0) == '#') {
                        continue;
                    }
                    register(mimeType, line.substring(fieldSep + 1).trim());
                }
            }
            in.close();
        } catch (IOException e) {
            // On a read error, the lines read so far stay registered.
            Logger.getInstance().errorWithTrace("Failed to create MIME types", e);
        }
    }

    /**
     * Example: type text/html with extensions "html htm" stores html and htm; a later line with
     * the same extension overwrites the entry.
     */
    private void register(String type, String extensions) {
        int pos = 0;
        while (pos < extensions.length()) {
            int start = pos;
            while ((pos < extensions.length()) && (" \t\f".indexOf(extensions.charAt(pos)) < 0)) {
                ++pos;
            }
            types.put(extensions.substring(start, pos).toLowerCase(), type.toLowerCase());
            while ((pos < extensions.length()) && (" \t\f".indexOf(extensions.charAt(pos)) >= 0)) {
                ++pos;
            }
        }
    }

    private String lookup(String extension) {
        return extension == null ? null : (String) types.get(extension.startsWith(".")
                ? extension.substring(1).toLowerCase() : extension.toLowerCase());
    }

    public static String getMimeType(String extension) {
        return instance.lookup(extension);
    }
}
