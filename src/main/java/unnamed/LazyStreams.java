package unnamed;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * An in-memory connection with no real endpoint. It never reports itself open, and every block
 * write reports success.
 */
public class LazyStreams implements StreamConnection {

    private InputStream input = null;
    private OutputStream output = null;

    public boolean isOpen() {
        return false;
    }

    public final int getSize() {
        return 0;
    }

    public final boolean writeBlock(byte[] buffer, long offset) {
        return true;
    }

    public final void destroy() {
        // Destroying and closing only drop the cached streams; the next request creates new
        // ones.
        close();
    }

    public final void reset() {
        close();
    }

    public final void close() {
        input = null;
        output = null;
    }

    public final InputStream openInputStream() {
        // The stream is created once and reused until close, destroy or reset clears it.
        if (input == null) {
            input = StreamFactory.deniedInput("notAllowedtoRead");
        }
        return input;
    }

    public final OutputStream openOutputStream() {
        if (output == null) {
            output = StreamFactory.deniedOutput();
        }
        return output;
    }
}
