package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * PEC message 53 (Fragment): one piece of a large transfer. The body is the fragment sequence,
 * the start offset (the piece index), the fragment size, the total size and the payload. An
 * outgoing payload names the stored piece ("file?index&key"); it is written through
 * FileStorage, which sends the piece's bytes in its place.
 */
public class FragmentMessage extends PecMessage {
    private int sequence;
    private int startOffset;
    private int fragmentSize;
    private int totalSize;
    /**
     * Starts as an empty ByteString, so writeBody does not meet a null payload unless setPayload
     * passes one.
     */
    private ByteString payload = new ByteString();

    public FragmentMessage(byte type, int version) {
        super(type, version);
    }

    /**
     * The wire order is four big-endian ints, then the byte string, and it must match writeBody
     * exactly.
     */
    public void readBody(DataInputStream dis) throws IOException {
        sequence = dis.readInt();
        startOffset = dis.readInt();
        fragmentSize = dis.readInt();
        totalSize = dis.readInt();
        payload = new ByteString(dis);
    }

    public void writeBody(DataOutputStream dos) throws IOException {
        dos.writeInt(sequence);
        dos.writeInt(startOffset);
        dos.writeInt(fragmentSize);
        dos.writeInt(totalSize);
        // Custom write is set on every write, even for a payload that readBody produced, so
        // FileStorage sends the stored piece's bytes in place of its "file?index&key" name.
        payload.setCustomWrite(true);
        payload.writeTo(dos);
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public int getStartOffset() {
        return startOffset;
    }

    public void setStartOffset(int startOffset) {
        this.startOffset = startOffset;
    }

    public int getFragmentSize() {
        return fragmentSize;
    }

    public void setFragmentSize(int fragmentSize) {
        this.fragmentSize = fragmentSize;
    }

    public int getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(int totalSize) {
        this.totalSize = totalSize;
    }

    public ByteString getPayload() {
        return payload;
    }

    public void setPayload(ByteString payload) {
        this.payload = payload;
    }
}
