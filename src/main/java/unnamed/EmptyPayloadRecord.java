package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * A PEC message that is only its header (type and version): no body on the wire.
 */
public class EmptyPayloadRecord extends PecMessage {

    public EmptyPayloadRecord(byte type, int version) {
        super(type, version);
    }

    /**
     * Nothing is read or written, so the stream is left exactly where the header ended.
     */
    public void readBody(DataInputStream dis) {
    }

    public void writeBody(DataOutputStream dos) {
    }
}
