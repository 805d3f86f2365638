/*
 * A message whose body is a single ByteString. readBody replaces the payload from the stream, and
 * writeBody writes it back, so a payload must be set before writeBody.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ArrayMessage extends PecMessage {
	private ByteString payload;

	public ArrayMessage(byte type, int version) {
		this(type, version, null);
	}

	public ArrayMessage(byte type, int version, ByteString value) {
		super(type, version);
		this.payload = value;
	}

	public final void readBody(DataInputStream dis) throws IOException {
		payload = new ByteString(dis);
	}

	public final void writeBody(DataOutputStream dos) throws IOException {
		payload.writeTo(dos);
	}

}
