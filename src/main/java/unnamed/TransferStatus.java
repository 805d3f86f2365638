package unnamed;

/**
 * Holds a transfer's state, the index of the attachment to open and the position to open it
 * at; every accessor is synchronized so threads see one another's updates.
 */
public class TransferStatus {

	private final int kind;
	private final long createdTime;
	private long lastUpdate;
	private int state;
	private int attachmentIndex = 0;
	private int position = 0;

	public TransferStatus(int kind) {
		this.kind = kind;
		this.createdTime = System.currentTimeMillis();
		this.lastUpdate = createdTime;
		// State starts at -3, which isActive counts as active.
		this.state = -3;
	}

	public synchronized void setAttachmentIndex(int attachmentIndex) {
		this.attachmentIndex = attachmentIndex;
	}

	public synchronized int getAttachmentIndex() {
		return attachmentIndex;
	}

	public synchronized void setState(int state) {
		this.state = state;
	}

	public synchronized boolean isActive() {
		// Any state of -2 or lower counts as active: created or started.
		return this.state <= -2;
	}

	public synchronized void setPosition(int position) {
		this.position = position;
	}

	public synchronized int getPosition() {
		return position;
	}

}
