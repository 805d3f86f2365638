package unnamed;

/**
 * A message being composed: its header, body text and attachments.
 */
public interface MessageStore {
	Document getDocument();

	EditableHeader getRootFolder();

	String getBody() throws AppException;

	MessagePart[] getAttachments();

	void setName(String body);

	void setFolders(MessagePart[] attachments);
}
