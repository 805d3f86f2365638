/*
 * Wraps one Email and its MessageHeader and builds the body and attachment items that the rest of
 * the program reads and sends. The constructor computes sizeEstimate, derives the large flag,
 * reads the body text and a doubled UTF-8 length, and then creates the BodyPart; the same utf8 and
 * sizeEstimate values go into each AttachmentItem. The body text and the full body text are cached
 * in fields after their first read. toMessageStore and buildPart wrap the header and parts in a
 * PacketBuilder, and getSerializedEmail writes the whole email into a presized byte stream.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Stored message view of one email. Decodes the body text once and keeps its UTF-8 length, which is
 * passed to the body and attachment items.
 */
public class MessageEntry implements StoredMessage {

    private final AppContext account;
    private final MessageHeader header;
    private final Email message;
    private final boolean large;
    private final int sizeEstimate;
    private final BodyPart bodyPart;

    /**
     * Caches; getBodyText and getFullBodyText fill them on first use.
     */
    private String text;
    private String fullBodyText;

    private int idx=0;
    /**
     * -1 until computed. It is the UTF-8 byte count times two plus two: a body of 6 UTF-8 bytes
     * gives 14. If UTF-8 is unsupported, it is the character count times two.
     */
    private int utf8=-1;

    public MessageEntry(AppContext account, MessageHeader header, Email message) {
        final Logger logger = Logger.getInstance();
        this.account = account;
        this.header = header;
        this.message = message;
        // Must run before large is set, since that flag compares against this value.
        this.sizeEstimate = estimateSize(message);
        // Messages whose estimated size is over 1048576 bytes (1 MB) are handled as large items
        // (fetch mode 1).
        this.large = sizeEstimate > 1048576;

        try{
            this.text = String.valueOf(this.message.getBody());
            this.utf8 =text.getBytes("UTF-8").length*2+2;
        } catch (UnsupportedEncodingException e) {
            logger.finer("UnsupportedEncodingException");
            this.text = String.valueOf(this.message.getBody());
            this.utf8 = text.length()*2;
        }

        // Created last because newBodyPart reads large, utf8 and sizeEstimate.
        this.bodyPart = newBodyPart();
    }
    public Header getHeader() {
        return header;
    }
    public Email getMessage() {
        return message;
    }
    public String getFullBodyText() throws AppException {
        if (fullBodyText != null) {
            return fullBodyText;
        }
        // A size of one less than the body length means the body is complete, so the body itself
        // is used as the full body text.
        if (message.getSize() == message.getBody().getLength() - 1) {
            return this.fullBodyText = String.valueOf(message.getBody());
        }
        // Otherwise the text comes from the BodyPart. On MessageException the raw body is returned
        // without caching, so the next call tries again.
        try {
            return fullBodyText = this.bodyPart.getContent().toString();
        } catch (MessageException e) {
            return String.valueOf(message.getBody());
        }
    }
    public String getBodyText() throws AppException {
        if (this.text != null) {
            return this.text;
        }
        this.text = String.valueOf(this.message.getBody());
        try{
            this.utf8 =this.text.getBytes("UTF-8").length*2+2;
        } catch (UnsupportedEncodingException e) {
            this.utf8 = this.text.length()*2;
        }

        return this.text;
    }
    /**
     * Counts the message size only when the message is not complete, then adds every attachment
     * size. For size 5000, body length 1200 and attachments of 300 and 700, the result is 6000;
     * with size 1199 and length 1200 it is 1000.
     */
    private int estimateSize(Email email) {
        Attachment parts[] = email.getAttachments().getEntries();
        int size = 0;

        if(email.getSize()==email.getBody().getLength()-1){

        }else{
            size=email.getSize();
        }
        for (int i = 0; i < parts.length; ++i) {
            size += parts[i].getSize();
        }

        return size;
    }
    /**
     * Uses fetch type 1 for large messages and 0 otherwise. An attachment object is handed over
     * only when its data bytes are non-null, and each item reports to this entry as its listener.
     */
    public MessagePart[] getAttachmentItems() {
        Attachment parts[] = this.message.getAttachments().getEntries();
        int type;
        if (this.large) {
            type = 1;
        } else {
            type = 0;
        }

        int j = 0;
        BaseElement c[] = new BaseElement[parts.length];
        for (int i = 0; i < parts.length; ++i) {
            Attachment tmp;
            if (parts[i].getData().getBytes()!= null) {
                tmp = parts[i];
            } else {
                tmp = null;
            }
            c[j] = new AttachmentItem(this.account,
                    this.header.getSession(),
                    i,
                    this.utf8,
                    this.sizeEstimate, tmp, parts[i].getName(), parts[i].getExtension(),
                    parts[i].getSize(), type);
            c[j++].setListener(this);
        }
        return c;
    }
    private BodyPart newBodyPart() {
        int type;
        if (this.large) {
            type = 1;
        } else {
            type = 0;
        }
        // Gets the raw body bytes along with the same fetch type and sizes used for attachments.
        BodyPart body = new BodyPart(this.account,
                this.header.getSession(),
                this.message.getBody().getBytes(),
                this.utf8,
                this.message.getSize(),
                this.sizeEstimate,
                type);
        body.setListener(this);
        return body;
    }
    public MessageBody getBodyPart() {
        return bodyPart;
    }

    /**
     * Used by buildPart(true). Small messages pass the attachment with the body byte length minus
     * one; all other cases pass the part reference with 0.
     */
    private MessagePart[] buildAttachments() throws AppException {
        Attachment parts[] = this.message.getAttachments().getEntries();
        MessagePart c[] = new MessagePart[parts.length];
        int type;
        for (int i = 0; i < parts.length; ++i) {
            // The full body is kept only for small messages whose folder kind is not 2, or when
            // file access is granted. All other cases use the part reference, with no content held.
            if (!this.large && (this.header.getKind() != 2 || PermissionAlert.hasFileAccess())) {
                type = 0;
                c[i] = new AttachmentItem(this.account,
                        this.header.getSession(),
                        i,
                        this.message.getBody().getBytes().length - 1,
                        this.sizeEstimate, parts[i], parts[i].getName(), parts[i].getExtension(), parts[i].getSize(), type);

            } else {
                type = 1;
                c[i] = new AttachmentItem(this.account,
                        this.header.getSession(),
                        i,
                        0,
                        this.sizeEstimate, parts[i].getPart(), parts[i].getName(), parts[i].getExtension(), parts[i].getSize(), type);
            }

            ((AttachmentItem) c[i]).setListener(this);
        }

        return c;
    }
    public MessageStore toMessageStore() throws AppException {
        // Reading the full body text here may fetch it through the BodyPart.
        return new PacketBuilder(this.header, getFullBodyText(), getAttachmentItems());
    }
    public MessageStore buildPart(boolean all) throws AppException {
        // Works on a copy of the header, so the setHasColumns call below leaves this entry's
        // header unchanged.
        MessageHeader msg = new MessageHeader(this.header);
        MessagePart c[] = null;
        if (all) {
            c = buildAttachments();
        } else {
            c = new MessagePart[0];
        }

        // true exactly when at least one attachment part was built; buildPart(false) always gives
        // false.
        msg.setHasColumns(c.length > 0);

        return new PacketBuilder(msg, null, c);
    }
    public ByteRange getSerializedEmail() {
        int len = this.message.getSize();

        Attachment parts[] = this.message.getAttachments().getEntries();
        for (int i = 0; i < parts.length; ++i) {
            len += parts[i].getSize();
        }
        // Sized to 1024 plus the message and attachment sizes so the stream rarely needs to grow.
        // On IOException the error is logged and null is returned.
        ExposedByteArrayOutputStream os = new ExposedByteArrayOutputStream(1024 + len);
        try {
            this.message.writeTo(new DataOutputStream(os));
            return os;
        } catch (IOException e) {
            Logger.getInstance().errorWithTrace("Failed to serialize email", e);
        }

        return null;
    }
    public boolean isPartial() {
        // Partial when the declared size exceeds the body held: size 5000 with body length 1200
        // gives true.
        return this.message.getSize() > this.message.getBody().getLength();
    }

    public String toString() {
        final int estimatedSize = 1000;
        // Fields are separated by two spaces rather than line breaks.
        final String lineSep = "  ";

        StringBuffer buffer = new StringBuffer(estimatedSize);

        buffer.append("header=").append(this.header);
        buffer.append(lineSep);

        buffer.append("email=").append(this.message);
        buffer.append(lineSep);

        buffer.append("bodyAttachment=").append(this.bodyPart);
        buffer.append(lineSep);

        buffer.append("bodyUTF8Len=").append(this.utf8);

        return buffer.toString();
    }
}
