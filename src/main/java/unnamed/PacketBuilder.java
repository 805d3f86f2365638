/*
 * Holds one header, a body string and an attachment array, and serves them through several getter
 * aliases. On getSerializedEmail it turns them into an Email written into an in-memory byte
 * stream. The header object is shared, not copied, so edits through getEditableHeader change what
 * getHeader and the serialized packet see.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Adapts a MessageHeader and a body into a MessageStore and builds the outgoing packet bytes.
 */
public class PacketBuilder implements MessageStore {

	private final MessageHeader header;

	private String body;

	private MessagePart[] attachmentItems;

	public PacketBuilder(MessageHeader header){
		this.header = header;
		this.body = "";
		this.attachmentItems = new MessagePart[0];
	}

	/**
	 * Keeps the given array reference; only getAttachmentItems hands out copies.
	 */
	public PacketBuilder(MessageHeader header, String body, MessagePart[] attachmentItems){
		this.header = header;
		this.body = body;
		this.attachmentItems = attachmentItems;
	}

	public Header getHeader() {
		return header;
	}

	public Header getDocument() {
		return getHeader();
	}

	public String getBody() {
		return getBodyText();
	}

	public MessagePart[] getAttachments() {
		return getAttachmentItems();
	}

	public EditableHeader getEditableHeader() {
		return header;
	}

	public String getFullBodyText() {
		return body;
	}

	/**
	 * Returns the body, the same value as getFullBodyText.
	 */
	public String getBodyText() {
		return body;
	}

	/**
	 * Returns a copy so callers cannot change the stored attachment array.
	 */
	public MessagePart[] getAttachmentItems() {
		MessagePart[] copy = new MessagePart[attachmentItems.length];
		System.arraycopy(attachmentItems, 0, copy, 0, copy.length);
		return copy;
	}

	public void setBody(String body) {
		this.body = body;
	}
	public ByteRange getSerializedEmail() throws AppException {
		// A header type of 2 sets the unicode flag passed to attachment loading.
		boolean unicode = getHeader().getType() == 2;
		Email email;
		try {
			// Title and body are stored as UTF-8 with a trailing zero byte; the date comes from
			// the header's modified date.
			email = new Email(
					EmailAddress.toRawList(header.getTo()),
					EmailAddress.toRawList(header.getCc()),
					EmailAddress.toRawList(header.getBcc()),
					EmailAddress.toRawList(header.getFrom()),
					encodeUtf8(header.getTitle()),
					MessageHeader.formatDate(header.getModifiedDate()),
					encodeUtf8(body),
					AttachmentItem.loadAll(attachmentItems, unicode));
		} catch (UnsupportedEncodingException e) {
			Logger.getInstance().error(e);
			// On an encoding failure the error is logged and null is returned instead of a packet.
			return null;
		}
		// Buffer capacity is the email size plus every attachment's size plus 1024 spare bytes; an
		// email of 500 bytes with attachments of 200 and 300 starts at 2024.
		int messageLength = email.getSize();
		Attachment[] attachments = email.getAttachments().toArray();
		for (int i = 0; i < attachments.length;i++) {
			messageLength += attachments[i].getSize();
		}
		ExposedByteArrayOutputStream bos =
			new ExposedByteArrayOutputStream(1024 + messageLength);
		DataOutputStream dos = new DataOutputStream(bos);
		try {
			email.writeTo(dos);
		} catch (IOException e) {
			Logger.getInstance().error(e);
			return null;
		}
		// The output stream itself is the returned ByteRange; a write failure also logs and
		// returns null.
		return bos;
	}

	/**
	 * Always returns false.
	 */
	public boolean isPartial() {
		return false;
	}

	/**
	 * Always returns null.
	 *
	 */
	public MessageBody getBodyPart () {
		return null;
	}

	/**
	 * Delegates to the header's toString()
	 *
	 */
	public String toString() {
		return header != null ? header.toString() : super.toString();
	}
	/**
	 * Returns this instance.
	 */
	public MessageStore toMessageStore(){
		return this;
	}

	private static ByteString encodeUtf8(String text) {
		byte[] utf8;
		try {
			utf8 = text.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			Logger.getInstance().error(e);
			return null;
		}
		// One extra zero byte ends the string: "hi" becomes three bytes, the last being 0.
		byte[] zeroTerminated = new byte[utf8.length + 1];
		System.arraycopy(utf8, 0, zeroTerminated, 0, utf8.length);
		return new ByteString(zeroTerminated);
	}

	public void setAttachments(MessagePart[] attachments) {
		// Keeps the header's has-attachments flag matching whether the new array is empty; a null
		// array throws.
		header.setHasColumns(attachments.length > 0);
		this.attachmentItems = attachments;
	}
}
