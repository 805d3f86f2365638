package unnamed;

import java.io.InputStream;
import java.io.OutputStream;

public interface StreamConnection {
    public final static String[] modeNames = { "", "reading", "writing", "reading and writing" };

    public InputStream openInputStream();

    public OutputStream openOutputStream();

    public void open();

    public void close2();

    public int getMode();

    public boolean readBlock(byte[] dest, long bytesToRead);

    public void disconnect();

    public boolean isOpen();
    
}
