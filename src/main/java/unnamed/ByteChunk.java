package unnamed;

/**
 * Holds its own copy of a byte range plus a link to the source it came from.
 */
public class ByteChunk implements ByteSource {

    private byte[] bytes;

    private ByteSource parent;

    public ByteChunk(ByteSource parent, byte[] data) {
        this(parent, data, 0, data.length);
    }

    public ByteChunk(ByteSource parent, byte[] data, int offset, int length) {
        bytes = new byte[length];
        this.parent = parent;
        // Copies, so later changes to data are not seen; a bad offset or length throws.
        System.arraycopy(data, offset, bytes, 0, length);
    }

    public byte[] getBytes() {
        return bytes;
    }

    public ByteSource getParent() {
        return parent;
    }
}
