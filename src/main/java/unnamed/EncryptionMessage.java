package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Message of type 15 (SetEncryptionKey): a length-bearing byte string followed by a four-byte int.
 */
public class EncryptionMessage extends PecMessage {

    private ByteString payload;

    /**
     * Stays 0 until readBody sets it.
     */
    private int value;

    public EncryptionMessage(int version) {
        super((byte) 15, version);
    }

    /**
     * The order must match writeBody: the length-bearing byte string first, then the big-endian
     * int.
     */
    public void readBody(DataInputStream stream) throws IOException {
        payload = new ByteString(stream);
        value = stream.readInt();
    }

    public void writeBody(DataOutputStream stream) throws IOException {
        // Fails with a NullPointerException unless readBody has set the payload first.
        payload.writeTo(stream);
        stream.writeInt(value);
    }
}
