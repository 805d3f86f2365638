package unnamed;

/**
 * The body text of a stored message as a viewable element: complete when the stored body holds
 * the whole text, otherwise the rest is fetched through the mailbox.
 */
public class BodyPart extends BaseElement implements MessageBody {
	private final int messageId;
	private final byte[] body;
	private final int size;

	/**
	 * @param body the stored body bytes, ending with one zero byte
	 * @param heldSize the size of the content the client holds
	 * @param size the size of the whole body on the server
	 * @param sizeEstimate the estimated size of the message
	 * @param fetchMode 1 when the content is not fetched here, else 0
	 */
	public BodyPart(AppContext account, int messageId, byte[] body, int heldSize, int size,
			int sizeEstimate, int fetchMode) {
		super(account, messageId, heldSize, sizeEstimate, fetchMode);
		this.messageId = messageId;
		this.body = body;
		this.size = size;
	}

	/** Whether the stored body holds the whole text (its last byte is the terminator). */
	private boolean isComplete() {
		// The body ends with one zero byte, so a 6-byte body holds the whole text when size is 5.
		return size == body.length - 1;
	}

	/**
	 * The whole body, fetched from the mailbox; a failure comes back as a MessageException.
	 */
	public Object getContent() throws MessageException {
		try {
			return toPacket().getBody();
		} catch (AppException e) {
			Logger.getInstance().warning("Failed to load message body: " + e);
			// The cause is only logged; the MessageException carries no detail.
			throw new MessageException();
		}
	}

	public Email toPacket() throws AppException {
		return account.fetchEmail(listener, heldSize, false);
	}

	/** The message's server id, which downloads of its body are keyed by. */
	public int getEmailId() {
		return listener.getHeader().getEmailId();
	}

	/** The size of the whole body. */
	public int getSize() {
		return size;
	}

	public String getMimeType() {
		return "text/plain";
	}

	public String getDescription() {
		return LocalizedStrings.getString("message");
	}

	/** True when the body is complete here or already loaded in the mailbox. */
	public boolean isAvailable(int threshold) {
		try {
			// A complete body never asks the mailbox; a failed lookup counts as unavailable.
			return isComplete() || account.isAvailable(messageId, threshold);
		} catch (AppException e) {
			return false;
		}
	}

	public StreamConnection getModel() {
		// The model gets the raw bytes, terminator included, plus whether they are complete.
		return StreamFactory.create(new ByteString(body), isComplete());
	}
}
