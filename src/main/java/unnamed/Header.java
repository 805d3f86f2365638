package unnamed;

import java.util.Date;

/**
 * Read-only view of a message header plus its enabled toggle; its addresses come back as
 * KeyValueSource arrays.
 */
public interface Header {

	int getId();

	int getOriginalFolder();

	int getOriginalId();

	byte getType();

	boolean isEnabled();

	/**
	 * This is the only setter in this view; the other fields change through EditableHeader.
	 */
	void setEnabled(boolean enabled);

	boolean isReadOnly();

	boolean isSent();

	boolean hasAttachments();

	KeyValueSource[] getFrom();

	KeyValueSource[] getTo();

	KeyValueSource[] getCc();

	KeyValueSource[] getBcc();

	/**
	 * One array holding the To addresses followed by the Cc addresses.
	 */
	KeyValueSource[] getToAndCc();

	String getTitle();

	Date getModifiedDate();

	int getServerId();

	byte getFolderType();

	int getStoreKey();

	int getEntryKey();

	int getEmailId();

}
