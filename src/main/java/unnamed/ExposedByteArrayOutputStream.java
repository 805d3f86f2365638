/*
 * Lets callers read the stream's internal buffer directly without a copy; only the first size()
 * bytes hold written data, starting at offset 0.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

public class ExposedByteArrayOutputStream
    extends ByteArrayOutputStream
    implements ByteRange
{

    public ExposedByteArrayOutputStream()
    {
    }

    public ExposedByteArrayOutputStream(int initialCapacity)
    {
        super(initialCapacity);
    }

    public byte[] getBytes() {
        return buf;
    }
    
    public int getOffset() {
        return 0;
    }
}
