package unnamed;

/**
 * A message header whose fields can be set, as the composer edits them.
 */
public interface EditableHeader extends Header {
	
	/**
	 * Makes an address from a display name and an address.
	 */
	public KeyValueSource createAddress(String name, String address);
	
	/**
	 * Replaces the From addresses.
	 */
	public void setFrom(KeyValueSource[] addresses);
	
	/**
	 * Replaces the To addresses.
	 */
	public void setTo(KeyValueSource[] addresses);

	/**
	 * Replaces the Cc addresses.
	 */
	public void setCc(KeyValueSource[] addresses);

	/**
	 * Replaces the Bcc addresses.
	 */
	public void setBcc(KeyValueSource[] addresses);
	
	/**
	 * Replaces the subject.
	 */
	public void setSubject(String subject);

	/**
	 * Sets the date to the current time.
	 */
	public void setDateToNow();
	/**
	 * Records the original message by its id and folder; type says how this message relates to it.
	 */
	public void setOriginal(int originalId, byte type, int originalFolder);
}
