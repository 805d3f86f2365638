package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ArrayMessage extends PecMessage {
	private ByteString payload;

	/**
	 * The payload stays null until readBody fills it.
	 */
	public ArrayMessage(byte transport, int service) {
		this(transport, service, null);
	}

	public ArrayMessage(byte transport, int service, ByteString value) {
		super(transport, service);
		this.payload = value;
	}

	public final void readBody(DataInputStream dis) throws IOException {
		payload = new ByteString(dis);
	}

	/**
	 * payload must be set, either by a constructor or by readBody, before writing.
	 */
	public final void writeBody(DataOutputStream dos) throws IOException {
		payload.writeTo(dos);
	}

}
