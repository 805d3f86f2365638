/*
 * Holds one mail message (four address lists, subject, date text, attachments, a declared size,
 * body and a message class) and moves it through Data streams. writeTo and readFrom use one fixed
 * order: the six header fields, attachments, the size int, body, then the message class int, so
 * the two must change together. writePartial emits the same layout with the body cut to a byte
 * window, and serializedLength predicts the byte count. equalsExcept compares field by field under
 * a bitmask of ignored fields.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class Email {
    private AddressList to;
    private AddressList cc;
    private AddressList bcc;
    private AddressList from;
    private ByteString subject;
    private ByteString dateTime;
    private AttachmentList attachments;
    private int size;
    private ByteString body;
    private int messageClass;

    private boolean inlineFiles = false;

    private Logger log = Logger.getInstance(getClass().getName());

    public Email(DataInputStream in) throws IOException {
        readFrom(in);
    }

    /**
     * The body must be non-null, since size is taken as its data length minus one; a null
     * attachment list becomes an empty one.
     */
    public Email(AddressList to, AddressList cc, AddressList bcc,
            AddressList from, ByteString subject, String dateTime, ByteString body,
            AttachmentList attachments) throws UnsupportedEncodingException {
        this.to = to;
        this.cc = cc;
        this.bcc = bcc;
        this.from = from;
        this.subject = subject;
        this.dateTime = new ByteString(dateTime);
        this.body = body;
        this.size = this.body.getDataLength() - 1;
        if (attachments != null) {
            this.attachments = attachments;
        } else {
            this.attachments = new AttachmentList(new Attachment[] {});
        }
        this.messageClass = MessageClass.MAIL.getValue();
    }

    /**
     * Builds an empty message whose declared size is set independently of its empty body.
     */
    public Email(int size) {
        this.to = new AddressList();
        this.cc = new AddressList();
        this.bcc = new AddressList();
        this.from = new AddressList();
        this.subject = new ByteString();
        this.dateTime = new ByteString();
        this.body = new ByteString();
        this.size = size;
        this.attachments = new AttachmentList(new Attachment[] {});
        this.messageClass = MessageClass.MAIL.getValue();
    }

    /**
     * Sets only body and attachments; the header lists stay null until readFrom or readFields
     * fills them, and messageClass stays 0.
     */
    public Email() {
        this.body = new ByteString();
        this.attachments = new AttachmentList(new Attachment[] {});
    }

    /**
     * Reads the six header fields in the order writeHeaders writes them.
     */
    public void readFields(DataInputStream in) throws IOException {
        this.to = new AddressList(in);
        this.cc = new AddressList(in);
        this.bcc = new AddressList(in);
        this.from = new AddressList(in);
        this.subject = new ByteString(in);
        this.dateTime = new ByteString(in);
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setBody(ByteString body) {
        // A null body is replaced by an empty one so later length and write calls have an object.
        this.body = (body == null) ? new ByteString() : body;
    }

    public void setBodyText(String s) {
        this.body = new ByteString(s);
    }

    /**
     * Mirror of writeTo; these reads must follow the order of writeHeaders, writeBody and
     * writeMessageClass.
     */
    public final void readFrom(DataInputStream in) throws IOException {
        readFields(in);
        this.attachments = new AttachmentList(in);
        this.size = in.readInt();
        this.body = new ByteString(in);
        readMessageClass(in);
    }

    public void readMessageClass(DataInputStream in)
            throws IOException {
        this.messageClass = in.readInt();
    }

    public void writeTo(DataOutputStream out)
            throws IOException {
        writeHeaders(out);
        writeBody(out);
        writeMessageClass(out);
    }

    /**
     * start skips body bytes and maxSize caps the bytes spent on body plus attachments, with -1
     * meaning no cap. Example: a 100-byte body with start 30 and maxSize 50 keeps bytes 30 to 79
     * and leaves 0 for attachments; with maxSize 80 all 70 remaining bytes are kept and 10 go to
     * attachments.
     */
    public void writePartial(DataOutputStream out, int start, int maxSize)
            throws IOException {
        ByteString matchedBody = this.body;
        int actualStart = 0;

        //seeking
        if (start > 0) {
            // When start is at or past the body end, nothing of the body is kept and actualStart
            // records the overshoot.
            if (this.body.getDataLength() > start) {
                //we have enough to start and we may have to truncate
                byte[] newBodyBytes = new byte[this.body.getDataLength() - start];
                System.arraycopy(matchedBody.getBytes(), start, newBodyBytes, 0,
                        newBodyBytes.length);
                matchedBody = new ByteString(newBodyBytes);
            } else {
                //we don't have enough to start, so the body is emptied
                actualStart = start - matchedBody.getDataLength();
                matchedBody = new ByteString(new byte[] {});
            }
        }

        if (maxSize != -1) {
            if (matchedBody.getDataLength() > maxSize) {
                //we have more than enough body to fill the remainder
                byte[] newBodyBytes = new byte[maxSize];
                System.arraycopy(matchedBody.getBytes(), 0, newBodyBytes, 0, maxSize);
                matchedBody = new ByteString(newBodyBytes);
            }

            // What is left of the cap becomes the budget for attachments, which are written before
            // the body.
            maxSize -= matchedBody.getDataLength();
        }

        writeHeaders(out);
        if (maxSize != -1) {
            attachments.writeLimited(out, maxSize);
        } else {
            attachments.writeTo(out);
        }
        // The declared size is written unchanged, not the length of the cut body.
        out.writeInt(this.size);
        matchedBody.writeTo(out);
        writeMessageClass(out);
    }

    private void writeHeaders(DataOutputStream out)
            throws IOException {
        this.to.writeTo(out);
        this.cc.writeTo(out);
        this.bcc.writeTo(out);
        this.from.writeTo(out);
        this.subject.writeTo(out);
        this.dateTime.writeTo(out);
    }

    private void writeBody(DataOutputStream out)
            throws IOException {
        // Both flags are set from inlineFiles right before writing, so each write follows the
        // current setting.
        this.attachments.setCompressed(this.inlineFiles);
        this.attachments.writeTo(out);
        out.writeInt(this.size);
        this.body.setCustomWrite(this.inlineFiles);
        this.body.writeTo(out);
    }

    private void writeMessageClass(DataOutputStream out) throws IOException {
        out.writeInt(this.messageClass);
    }

    /**
     * Sum of the parts writeTo emits: headers, attachments, 4 bytes for the size int, the body as
     * FileStorage sizes it, and the 4-byte message class.
     */
    public int serializedLength() {
        return headerLength()
                + this.attachments.getSerializedSize()
                + 4
                + FileStorage.fileSizeOf(this.body)
                + messageClassLength();
    }

    public int headerLength() {
        return this.to.getSize() + this.cc.getSize() + this.bcc.getSize() + this.from.getSize()
                + this.subject.getSize() + this.dateTime.getSize();
    }

    public int messageClassLength() {
        return 4;
    }

    public void setInlineFiles(boolean inlineFiles) {
        this.inlineFiles = inlineFiles;
    }

    public ByteString getSubject() {
        return this.subject;
    }

    public AddressList getFrom() {
        return this.from;
    }

    public AddressList getTo() {
        return this.to;
    }

    public AddressList getCc() {
        return this.cc;
    }

    public AddressList getBcc() {
        return this.bcc;
    }

    public String getDateTimeText() {
        return this.dateTime.toString();
    }

    public int getSize() {
        return this.size;
    }

    public void setAttachments(AttachmentList attachments) {
        this.attachments = attachments;
    }

    public AttachmentList getAttachments() {
        return this.attachments;
    }

    public ByteString getBody() {
        return this.body;
    }

    public boolean equals(Object obj) {
        // Delegates with a default IgnoredFields.
        return equalsExcept(obj, null);
    }

    /** Equal mails have the same subject text, so it gives their hash. */
    public int hashCode() {
        return subject == null ? 0 : subject.toString().hashCode();
    }

    /**
     * Two nulls count as equal; a null against a value does not.
     */
    private boolean valuesEqual(Object obj1, Object obj2) {
        return (obj1 == null) ? (obj2 == null) : obj1.equals(obj2);
    }

    /**
     * Each flag bit skips one field: 1 to, 2 cc, 4 bcc, 8 from, 16 subject, 32 date, 64 body, 128
     * size, 256 attachments, 512 message class. Every field is checked even after a mismatch, so
     * each difference is logged. Subject and body are compared by their text. A non-Email argument
     * falls back to Object.equals.
     */
    public boolean equalsExcept(Object obj, IgnoredFields ignoreFlags) {
        boolean result = true;
        if (ignoreFlags == null) {
            ignoreFlags = new IgnoredFields();
        }

        if (obj instanceof Email) {
            Email email = (Email) obj;

            if (!ignoreFlags.hasFlag(1)
                    && !valuesEqual(this.to, email.to)) {
                log.info("Email differs in to field");
                result = false;
            }

            if (!ignoreFlags.hasFlag(2)
                    && !valuesEqual(this.cc, email.cc)) {
                log.info("Email differs in cc field");
                result = false;
            }

            if (!ignoreFlags.hasFlag(4)
                    && !valuesEqual(this.bcc, email.bcc)) {
                log.info("Email differs in bcc field");
                result = false;
            }

            if (!ignoreFlags.hasFlag(8)
                    && !valuesEqual(this.from, email.from)) {
                log.info("Email differs in from field");
                result = false;
            }

            if (!ignoreFlags.hasFlag(16)
                    && !valuesEqual(subject == null ? null : subject.toString(),
                            email.subject == null ? null : email.subject.toString())) {
                log.info("Email differs in subject field");
                result = false;
            }

            if (!ignoreFlags.hasFlag(32)
                    && !valuesEqual(this.dateTime, email.dateTime)) {
                log.info("Email differs in date time");
                result = false;
            }

            if (!ignoreFlags.hasFlag(64)
                    && !valuesEqual(getBody().toString(), email.getBody().toString())) {
                log.info("Email differs in body field");
                result = false;
            }

            if (!ignoreFlags.hasFlag(128) && this.size != email.size) {
                log.info("Email differs in size field");
                result = false;
            }

            if (!ignoreFlags.hasFlag(256)
                    && !valuesEqual(this.attachments, email.attachments)) {
                log.info("Email differs in attachments");
                result = false;
            }
            if (!ignoreFlags.hasFlag(512)
                    && this.messageClass != email.messageClass) {
                log.info("Email differs in message class");
                result = false;
            }
        } else {
            result = super.equals(obj);
        }
        return result;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();

        sb.append("PecEmail: ");
        sb.append("[").append(this.dateTime).append("]");
        String subj = ((this.subject != null) ? this.subject.toString() : "");
        // Subjects longer than five characters are cut to their first four: a six-character
        // subject shows four characters, while a five-character one stays whole.
        if ((subj != null) && (subj.length() > 5)) {
            subj = subj.substring(0, 4);
        }
        sb.append("[").append(subj).append("]");

        return sb.toString();
    }
}
