/*
 * Reader that forwards every call to the wrapped reader and adds readLine.
 */
package unnamed;

import java.io.IOException;
import java.io.Reader;

public class LineReader extends Reader {
    private final Reader reader;
    
    public LineReader(Reader reader) {
        this.reader = reader;
    }

    /**
     * Reads up to a CR, LF or NUL character, or end of input, and consumes that terminator. It
     * returns null only when the first read hits end of input, so a last line without a terminator
     * is still returned. A CR LF pair ends one line and then yields an empty one.
     */
    public String readLine() throws IOException {
        StringBuffer sb = new StringBuffer();
        int c = read();
        if (c < 0) {
            return null;
        }
        while ((c > 0) && ("\r\n".indexOf(c) < 0)) {
            sb.append((char) c);
            c = read();
        }
        return sb.toString();
    }

    public void close() throws IOException {
        reader.close();
    }

    public void mark(int readAheadLimit) throws IOException {
        reader.mark(readAheadLimit);
    }

    public boolean markSupported() {
        return reader.markSupported();
    }

    public int read() throws IOException {
        return reader.read();
    }

    public int read(char[] cbuf) throws IOException {
        return reader.read(cbuf);
    }

    public int read(char[] cbuf, int off, int len) throws IOException {
        return reader.read(cbuf, off, len);
    }

    public boolean ready() throws IOException {
        return reader.ready();
    }

    public void reset() throws IOException {
        reader.reset();
    }

    public long skip(long n) throws IOException {
        return reader.skip(n);
    }
}
