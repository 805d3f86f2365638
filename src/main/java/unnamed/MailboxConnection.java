package unnamed;

import java.io.IOException;

/**
 * The client's session with the mail server: a SyncConnection to the main host and port of the
 * server settings, reopened by the polling timer and kept alive by the keepalive timer. One
 * call at a time uses the link, since a send waits on it for the relay's ack.
 */
public class MailboxConnection {
	private final Logger log = Logger.getInstance();
	private final SyncConnection connection;
	private final ActivationInfo settings;

	public MailboxConnection(SyncConnection connection, ActivationInfo settings) {
		this.connection = connection;
		this.settings = settings;
	}

	/**
	 * Closes the session and opens it again; any failure comes back wrapped with its cause.
	 */
	public synchronized void reconnect() throws CommunicationException {
		log.fine("Reconnecting to " + settings.getMainHost() + ":" + settings.getMainPort());
		try {
			// Disconnect comes first so that connect opens a fresh link instead of finding the old
			// one open.
			connection.disconnect();
			connection.connect(settings);
		} catch (IOException e) {
			// All three failure kinds reach the caller as one CommunicationException, with the
			// original as its cause.
			throw new CommunicationException(e);
		} catch (DataException e) {
			throw new CommunicationException(e);
		} catch (SecurityException e) {
			throw new CommunicationException(e);
		}
	}

	/**
	 * Tells the server the session is still in use, opening it first when it is closed.
	 */
	public synchronized void sync() throws IOException, DataException {
		connection.connect(settings);
		connection.sendKeepAlive();
	}

	/**
	 * Ends the session; a failure while closing is only logged.
	 */
	public synchronized void close() {
		try {
			connection.disconnect();
		} catch (IOException e) {
			// Callers never get an exception from close.
			log.warning("Failed to close connection: " + e);
		}
	}

	/**
	 * Sends a PEC message on the session, opening it first when it is closed, compressed and
	 * encrypted with the device key that the activation code carries.
	 */
	public synchronized void send(PecMessage message) throws IOException, DataException, EmailException {
		connection.connect(settings);
		connection.sendMessage(codec().encode(message));
	}

	/**
	 * Waits for the next PEC message; null when none came within the timeout.
	 */
	public synchronized PecMessage receive(int timeout) throws IOException, DataException, EmailException {
		byte[] bytes = connection.receiveMessage(timeout);
		// The decoded result is cast, so a decoded object that is not a PecMessage throws
		// ClassCastException.
		return bytes == null ? null : (PecMessage) codec().decode(bytes);
	}

	private MessageCodec codec() {
		// A new codec is built for every send and receive, with both flags true and the nonce from
		// the settings.
		return MessageCodec.create(true, true, settings.getNonce());
	}
}
