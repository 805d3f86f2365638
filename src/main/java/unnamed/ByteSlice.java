/*
 * Wraps one region of a byte array as a ByteRange, storing the array, offset and length as given
 * with no copy; getBytes returns the whole backing array, so callers must apply getOffset and size
 * themselves.
 */
package unnamed;

public class ByteSlice implements ByteRange {

    private final byte[] data;
    private final int offset;
    private final int length;

    public ByteSlice(byte[] data, int offset, int length) {
        this.data = data;
        this.offset = offset;
        this.length = length;
    }
    
    public final int getOffset() {
    	return offset;
    }
    
    public final int size() {
        return length;
    }

    public final byte[] getBytes() {
        return data;
    }
}
