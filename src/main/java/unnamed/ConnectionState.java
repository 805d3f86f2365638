package unnamed;

import java.util.Vector;

/**
 * The state of the server connection, shared by the whole client: connected or not, since when,
 * the last error, and the latest connects, disconnects and errors. Observers are told of each
 * change.
 */
public class ConnectionState {
	public static final int DISCONNECTED = 0;
	public static final int CONNECTED = 1;
	static final int ERROR = 2;

	/** How many events the history keeps; older ones are dropped. */
	private static final int MAX_EVENTS = 10;

	private static final ConnectionState instance = new ConnectionState();

	private int state = DISCONNECTED;
	private long connectedSince;
	private long lastConnected;
	private Exception lastError;
	private final Vector events = new Vector();
	private final Vector observers = new Vector();

	private ConnectionState() {
	}

	public static ConnectionState getInstance() {
		return instance;
	}

	/**
	 * A disconnect records its time as the last time the connection was up.
	 */
	public void setState(int newState) {
		synchronized (this) {
			// CONNECTED again restarts connectedSince. Any other state after CONNECTED stamps
			// lastConnected.
			if (newState == CONNECTED)
				connectedSince = System.currentTimeMillis();
			else if (state == CONNECTED)
				lastConnected = System.currentTimeMillis();
			state = newState;
		}
		// Every call adds an event, even when the state did not change. The lock is released
		// first.
		addEvent(new ConnectionEvent(newState, null));
	}

	public void reportError(Exception e) {
		synchronized (this) {
			// The state is untouched, and lastError outlives a later reconnect.
			lastError = e;
		}
		addEvent(new ConnectionEvent(ERROR, e));
	}

	private void addEvent(ConnectionEvent event) {
		synchronized (events) {
			events.addElement(event);
			// Drops the oldest, so at most MAX_EVENTS stay.
			if (events.size() > MAX_EVENTS)
				events.removeElementAt(0);
		}
		// Observers are told outside both locks.
		for (int i = 0; i < observers.size(); i++)
			((PersistenceNotifier) observers.elementAt(i)).scheduleNotify();
	}

	public void addObserver(PersistenceNotifier observer) {
		observers.addElement(observer);
	}

	public synchronized boolean isConnected() {
		return state == CONNECTED;
	}

	public synchronized long connectedSince() {
		return connectedSince;
	}

	public synchronized long getLastConnected() {
		return lastConnected;
	}

	public synchronized Exception getLastError() {
		return lastError;
	}

	/**
	 * Oldest first.
	 */
	public ConnectionEvent[] getEvents() {
		synchronized (events) {
			ConnectionEvent[] copy = new ConnectionEvent[events.size()];
			// A copy, so callers can read it while new events arrive.
			events.copyInto(copy);
			return copy;
		}
	}
}
