/*
 * Message whose whole body is one int: readBody fills value from four big-endian bytes and
 * writeBody emits the same four, while type and version go to PecMessage.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class IntMessage extends PecMessage {
    private int value;

    public IntMessage(byte type, int version) {
        // -1 stands as the value until readBody replaces it.
        this(type, version, -1);
    }

    public IntMessage(byte type, int version, int value) {
        super(type, version);
        this.value = value;
    }

    public void readBody(DataInputStream indata)
            throws IOException {
        value = indata.readInt();
    }

    public void writeBody(DataOutputStream outdata)
            throws IOException {
        outdata.writeInt(value);
    }

    public int getValue() {
        return value;
    }
}
