/*
 * Holds an array of attachments and its count, and reads and writes them as an int count followed
 * by each attachment. It can also compute the serialized length. The compressed setting is copied
 * onto each attachment just before it is written. writeLimited writes in full only the attachments
 * that fit a shrinking byte budget; the others go through writeTo(out, false).
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class AttachmentList {
    public AttachmentList(DataInputStream instream) throws IOException {
        readFrom(instream);
    }
    public AttachmentList(Attachment[] att) {
        // A null array gives an empty list: count 0 and a null array.
        if (att != null) {
            attachments = att;
            count = att.length;
        } else {
            attachments = null;
            count = 0;
        }
    }
    public void readFrom(DataInputStream instream) throws IOException {
        final int n = instream.readInt();
        // A negative count is rejected before any attachment is read.
        if (n < 0) {
            throw new IOException("Invalid attachment count: " + n);
        }
        // grow with the data actually read rather than trusting the declared count
        Vector list = new Vector();
        for (int i = 0; i < n; i++) {
            list.addElement(new Attachment(instream));
        }
        Attachment[] result = new Attachment[list.size()];
        list.copyInto(result);
        attachments = result;
        // count keeps the value that was read; when every read succeeds it equals the array
        // length.
        count = n;
    }
    public void writeTo(DataOutputStream outstream) throws IOException {
        outstream.writeInt(count);
        for (int i = 0; i < count; i++) {
            attachments[i].setCompressed(compressed);
            attachments[i].writeTo(outstream);
        }
    }
    /**
     * Write the attachments, fully serializing only those that fit into the remaining size limit
     * 
     * @param outstream stream to write attachments to
     * @param sizeLimit total size available for fully serialized attachments
     */
    public void writeLimited(DataOutputStream outstream, int sizeLimit) throws IOException {
        outstream.writeInt(count);
        for (int i = 0; i < count; i++) {
            Attachment a = attachments[i];
            a.setCompressed(compressed);
            // The size must be strictly below the remaining budget. With a limit of 100 and sizes
            // 60 then 50, the first is written fully, leaving 40, so the second is not.
            final boolean small = a.getSize() < sizeLimit;
            if (small) {
                a.writeTo(outstream);
                sizeLimit -= a.getSize();
            } else {
                a.writeTo(outstream, false);
            }
        }
    }
    public int getSerializedSize() {
        // Four bytes for the leading int count.
        int sum = 4;
        for (int i = 0; i < count; i++) {
            sum += attachments[i].getSerializedSize();
        }
        return sum;
    }
    public void setCompressed(boolean compressed) {
        this.compressed = compressed;
    }
    private boolean compressed = false;
    public String toString() {
        StringBuffer b = new StringBuffer();
        b.append("[PecAttachmentList]");
        for (int i = 0; i < count; i++) {
            b.append('\n').append(i).append(") ").append(String.valueOf(attachments[i]));
        }
        return b.toString();
    }
    public boolean equals(Object x) {
        boolean result;
        if (x instanceof AttachmentList) {
            AttachmentList other = (AttachmentList) x;
            // Two lists with count 0 are equal even if one holds a null array.
            if (count == 0) {
                result = other.count == 0;
            } else {
                result = ArrayUtil.arraysEqual(attachments,
                        other.attachments);
            }
            return result;
        } else {
            // For any other type, Object equality applies, which is false for a distinct object.
            return super.equals(x);
        }
    }
    public Attachment[] getAttachments() {
        // Returns the internal array itself, which may be null.
        return attachments;
    }
    public Attachment[] toArray() { return getAttachments(); }
    public Attachment[] getEntries() { return getAttachments(); }
    public int getCount() {
        return count;
    }
    private int count;
    private Attachment[] attachments;
}
