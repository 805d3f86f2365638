package unnamed;

/**
 * The unread message count of each folder, kept by the store and shown on the mailbox tabs, with
 * the flags for the new-mail icon and the new-mail sound. The store calls setCount whenever a
 * folder's unread count changes and setRestored(true) when new mail arrives from the server.
 */
public class UnreadStatus {
	private final int[] counts;
	/** New mail arrived that the user has not yet noticed (no key since). */
	private boolean restored = false;
	/** No new mail arrived since the last consumeFresh. */
	private boolean fresh = true;

	public UnreadStatus(int folderCount) {
		counts = new int[folderCount];
	}

	/** Returns the number of unread messages in the folder at this index. */
	public synchronized int getCount(int folderIndex) {
		// The index must be below the folderCount given to the constructor, or
		// ArrayIndexOutOfBoundsException is thrown.
		return counts[folderIndex];
	}

	public synchronized void setCount(int folderIndex, int count) {
		counts[folderIndex] = count;
	}

	/** Whether new mail arrived that the user has not noticed yet. */
	public synchronized boolean hasUnread() {
		return restored;
	}

	/**
	 * True marks new mail from the server, which also makes the next consumeFresh return false;
	 * the mailbox sets it to false on any key or command.
	 */
	public synchronized void setRestored(boolean restored) {
		this.restored = restored;
		// Clearing restored leaves fresh as it is; only consumeFresh sets fresh back to true.
		if (restored)
			fresh = false;
	}

	/** Returns whether no new mail arrived since the last call, and starts over. */
	public synchronized boolean consumeFresh() {
		// Example: after setRestored(true), the first call returns false and the next returns
		// true.
		boolean result = fresh;
		fresh = true;
		return result;
	}
}
