/*
 * Carries three ints, from, to and count, which make up the whole message body and are read and
 * written in that fixed order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** PEC message carrying move request information **/
public class MoveMessage extends PecMessage {
    public MoveMessage(byte type, int version) {
        // A message built for reading holds zeros until readBody fills it.
        this(type, version, 0, 0, 0);
    }
    public MoveMessage(byte type, int version, int from, int to, int count) {
        super(type, version);
        mFrom = from;
        mTo = to;
        mCount = count;
    }
    /**
     * Must read in the same order writeBody writes: from, to, count.
     */
    public void readBody(DataInputStream instream) throws IOException {
        mFrom = instream.readInt();
        mTo = instream.readInt();
        mCount = instream.readInt();
    }
    public void writeBody(DataOutputStream outstream) throws IOException {
        outstream.writeInt(mFrom);
        outstream.writeInt(mTo);
        outstream.writeInt(mCount);
    }
    private int mCount;
    private int mFrom;
    private int mTo;
}
