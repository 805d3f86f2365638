package unnamed;

/**
 * Told when stored data or the connection state changed; PersistenceNotifier passes the call on
 * to a screen on the display thread.
 */
public interface Callback {
	/**
	 * The work runs later on the display thread.
	 */
	public void scheduleNotify();
}
