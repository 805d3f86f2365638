package unnamed;

/**
 * A message being composed: its header, body text and attachments.
 */
public interface MessageStore {
	Document getDocument();

	ItemStore2 getRootFolder();

	String getBody() throws AppException;

	ColumnSpec[] getAttachments();

	void setBody(String body);

	void setAttachments(ColumnSpec[] attachments);
}
