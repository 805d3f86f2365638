/*
 * A ByteArrayOutputStream with no added behaviour; the int constructor sets the starting buffer
 * size.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

public class ByteBufferStream extends ByteArrayOutputStream {

	public ByteBufferStream() {
		super();
	}

	public ByteBufferStream(int initialCapacity) {
		super(initialCapacity);
	}

}
