package unnamed;

/**
 * Holds a transfer's state and counters; every accessor is synchronized so threads see one
 * another's updates.
 */
public class TransferStatus {

	private final int kind;
	private final long createdTime;
	private long lastUpdate;
	private int state;
	private int progress = 0;
	private int count = 0;

	public TransferStatus(int kind) {
		this.kind = kind;
		this.createdTime = System.currentTimeMillis();
		this.lastUpdate = createdTime;
		// State starts at -3, which isFinished counts as finished.
		this.state = -3;
	}

	public synchronized void setProgress(int progress) {
		this.progress = progress;
	}

	public synchronized int getProgress() {
		return progress;
	}

	public synchronized void setState(int state) {
		this.state = state;
	}

	public synchronized boolean isFinished() {
		// Any state of -2 or lower counts as finished.
		return this.state <= -2;
	}

	public synchronized void setCount(int count) {
		this.count = count;
	}

	public synchronized int getCount() {
		return count;
	}

}
