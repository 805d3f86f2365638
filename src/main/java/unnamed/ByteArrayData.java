package unnamed;

/**
 * This is an implementation of CipherParameters that simply wraps a byte array.
 */
public class ByteArrayData
    implements CipherParameters
{
    /**
     * Private copy of the caller's bytes, so later changes to the source array don't show through.
     */
    private byte[]  bytes;

    /**
     * Construct a CipherParameters from the entire byte
     * array.
     *
     * @param  data  The source byte array.
     */

    public ByteArrayData (byte[] data)
    {
        this (data, 0, data.length);
    }

    /**
     * Create a CipherParameters from a section of a
     * byte array.
     */

    public ByteArrayData (byte[] data, int offset, int length)
    {
        // Throws if offset and length fall outside data.
        bytes = new byte[length];
        System.arraycopy (data,  offset, bytes,  0, length);
    }

    /**
     * Return the data as a byte array.
     *
     * @return
     *   The byte array corresponding to the data.
     */

    public byte[] getBytes ()
    {
        // Returns the internal array itself, not a copy.
        return bytes;
    }
}
