package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** PEC message carrying actual mail content **/
public class EmailMessage extends PecMessage {
    private static final String TAG = "[PecEmailMessage]";
    public EmailMessage(byte type, int version) {
        super(type, version);
    }
    public EmailMessage(byte type, int version, Email email, int messageId, int flags) {
        this(type, version, email, messageId, 0, flags);
    }
    public EmailMessage(byte type, int version, Email email, int messageId, int referredId,
            int flags) {
        super(type, version);
        mId = messageId;
        mReferredId = referredId;
        mFlags = flags;
        mMessage = email;
    }
    public int computeSize() {
        // The body is two ints, plus mReferredId only when getVersion() is at least 8; this check must
        // match readHeader and writeMailHeader or the size will be off by 4.
        int size = 4+4; /* mId and mFlags */
        if (getVersion() >= 8) {
            size += 4; /* mReferredId */
        }
        size += mMessage.serializedLength();
        return size;
    }
    /**
     * The header is read before the Email because writeBody writes it first.
     */
    public final void readBody(DataInputStream instream) throws IOException {
        readHeader(instream);
        mMessage = new Email();
        mMessage.readFrom(instream);
    }
    public void readHeader(DataInputStream instream) throws IOException {
        mId = instream.readInt();
        mFlags = instream.readInt();
        if (getVersion() >= 8) {
            mReferredId = instream.readInt();
        }
    }
    /**
     * Reads only the Email fields into a new Email, without the id, flags or referred id header.
     */
    public Email readContent(DataInputStream instream) throws IOException {
        mMessage = new Email();
        mMessage.readFields(instream);
        return mMessage;
    }
    private void writeMailHeader(DataOutputStream outstream) throws IOException {
        outstream.writeInt(mId);
        outstream.writeInt(mFlags);
        if (getVersion() >= 8) {
            outstream.writeInt(mReferredId);
        }
    }
    /**
     * The full Email is written only for the default range 0..-1; any other range writes just that
     * part of the content.
     */
    public final void writeBody(DataOutputStream outstream) throws IOException {
        writeMailHeader(outstream);
        if (mRangeStart == 0 && mRangeEnd == -1) {
            // The delete flag is passed through setInlineFiles just before a full write.
            mMessage.setInlineFiles(mDeleteFlag);
            mMessage.writeTo(outstream);
        } else {
            mMessage.writePartial(outstream, mRangeStart, mRangeEnd);
        }
    }
    public String toString() {
        StringBuffer sb = new StringBuffer(TAG);
        sb.append(" EmailID: ");
        sb.append(mId);
        sb.append(" ReferredMailID: ");
        sb.append(mReferredId);
        sb.append(" Flags: ");
        sb.append(mFlags);
        sb.append((mMessage != null) ? (" " + mMessage.toString()):"");
        sb.append((mMessage != null) ? ("" + mMessage.getAttachments()):"");
        return sb.toString();
    }
    public int getEmailId() {
        return mId;
    }
    /** The id of the mail this one replies to or forwards. */
    public int getReferredId() {
        return mReferredId;
    }
    public int getFlags() {
        return mFlags;
    }
    public Email getContent() {
        return mMessage;
    }
    public void setDeleteFlag(boolean deleteFlag) {
        mDeleteFlag = deleteFlag;
    }
    /* Id of this email */
    private int mId;
    /* Id of the email this one refers to */
    private int mReferredId;
    private int mFlags;
    private Email mMessage;
    private boolean mDeleteFlag = false;
    private int mRangeEnd = -1;
    private int mRangeStart = 0;
}
