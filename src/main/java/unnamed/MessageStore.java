package unnamed;

/**
 * A message being composed: its header, body text and attachments.
 */
public interface MessageStore {
	Header getDocument();

	EditableHeader getEditableHeader();

	String getBody() throws AppException;

	MessagePart[] getAttachments();

	void setBody(String body);

	void setAttachments(MessagePart[] attachments);
}
