package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Adapts a MessageHeader and a body into a MessageStore and builds the outgoing packet bytes.
 */
public class PacketBuilder implements MessageStore {

	private final MessageHeader schema;

	private String body;

	private MessagePart[] columns;

	public PacketBuilder(MessageHeader schema){
		this.schema = schema;
		this.body = "";
		this.columns = new MessagePart[0];
	}

	public PacketBuilder(MessageHeader schema, String body, MessagePart[] columns){
		this.schema = schema;
		this.body = body;
		this.columns = columns;
	}

	public Document getMailStore() {
		return schema;
	}

	public Document getDocument() {
		return getMailStore();
	}

	public String getBody() {
		return getPassword();
	}

	public MessagePart[] getAttachments() {
		return getFolders();
	}

	public EditableHeader getRootFolder() {
		return schema;
	}

	public String getUsername() {
		return body;
	}

	/**
	 * Returns the body, the same value as getUsername.
	 */
	public String getPassword() {
		return body;
	}

	/**
	 * Returns a copy so callers cannot change the stored column array.
	 */
	public MessagePart[] getFolders() {
		MessagePart[] copy = new MessagePart[columns.length];
		System.arraycopy(columns, 0, copy, 0, copy.length);
		return copy;
	}

	public void setBody(String body) {
		this.body = body;
	}
	public ByteRange getAccount() throws AppException {
		// Type 2 selects unicode loading for the attachment items.
		boolean unicode = getMailStore().getType() == 2;
		Email email;
		try {
			email = new Email(
					EmailAddress.toRawList(schema.getChildren()),
					EmailAddress.toRawList(schema.getAttachments()),
					EmailAddress.toRawList(schema.getIndexes()),
					EmailAddress.toRawList(schema.getRecords()),
					encodeUtf8(schema.getTitle()),
					MessageHeader.formatDate(schema.getModifiedDate()),
					encodeUtf8(body),
					AttachmentItem.loadAll(columns, unicode));
		} catch (UnsupportedEncodingException e) {
			Logger.getInstance().error(e);
			// An encoding failure yields null instead of an exception, so callers must check for
			// it.
			return null;
		}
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
		return bos;
	}

	/**
	 * Always returns false.
	 */
	public boolean isConnected() {
		return false;
	}

	/**
	 * Always returns null.
	 *
	 */
	public MessageBody getSecurity () {
		return null;
	}

	/**
	 * Delegates to the folder's toString()
	 *
	 */
	public String toString() {
		return schema != null ? schema.toString() : super.toString();
	}
	/**
	 * Returns this instance.
	 */
	public MessageStore getCalendar(){
		return this;
	}

	private static ByteString encodeUtf8(String text) {
		byte[] title;
		try {
			title = text.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			Logger.getInstance().error(e);
			return null;
		}
		// One extra zero byte ends the string; "ab" becomes three bytes with a trailing 0.
		byte[] zeroTerminated = new byte[title.length + 1];
		System.arraycopy(title, 0, zeroTerminated, 0, title.length);
		return new ByteString(zeroTerminated);
	}

	public void setAttachments(MessagePart[] columns) {
		// Keeps the folder's has-columns flag matching whether the new array is empty; a null
		// array throws.
		schema.setHasColumns(columns.length > 0);
		this.columns = columns;
	}
}
