/*
 * Shares the live internal buffer, not a copy, as a byte range starting at zero.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

public class BufferOutputStream extends ByteArrayOutputStream implements ByteRange {

	public byte[] getBytes() {
		return buf;
	}
	
	public int getOffset() {
		return 0;
	}
}
