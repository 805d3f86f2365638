package unnamed;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * An in-memory connection with no real endpoint. It never reports itself open, and every block
 * read reports success.
 */
public class LazyStreams implements StreamConnection {

    private InputStream input = null;
    private OutputStream output = null;

    public boolean isOpen() {
        return false;
    }

    public final int getMode() {
        return 0;
    }

    public final boolean readBlock(byte[] buffer, long offset) {
        return true;
    }

    public final void disconnect() {
        // Disconnecting and closing only drop the cached streams; the next request creates new
        // ones.
        open();
    }

    public final void close2() {
        open();
    }

    public final void open() {
        input = null;
        output = null;
    }

    public final InputStream openInputStream() {
        // The stream is created once and reused until open, disconnect or close2 clears it.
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
