/*
 * Contract for a connection that opens input and output streams, writes blocks at an offset, and
 * reports its size and open state.
 */
package unnamed;

import java.io.InputStream;
import java.io.OutputStream;

public interface StreamConnection {
    public final static String[] modeNames = { "", "reading", "writing", "reading and writing" };

    public InputStream openInputStream();

    public OutputStream openOutputStream();

    public void close();

    public void reset();

    public int getSize();

    public boolean writeBlock(byte[] data, long offset);

    public void destroy();

    public boolean isOpen();
    
}
