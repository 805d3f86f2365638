package unnamed;

import java.io.IOException;

/**
 * This class handles low level network connectivity and error
 * handling.
 */
public class SyncConnection {
	private final Logger logger = Logger.getInstance();
	// message types accepted while receiving
	private static final byte[] receiveFilter = new byte[]{0, 5, 2};
	
	private int sequenceNumber = 0; // our current sequence number

	private volatile boolean connected = false;
	private UtSocketTransport transport = null;

	private final ConnectionState stateNotifier = ConnectionState.getInstance();

	
	/** Waits for the next message from the server and returns its
	 * body, or null on timeout.
	 */
	public byte[] receiveMessage(int timeout) throws IOException, DataException {
		if (!connected) {
			throw new IllegalStateException("Not connected. Connect before calling receiveMessage()");
		}
		
		UtFrame frame;
		try {
			frame = transport.receiveMessage(receiveFilter, timeout);
			KeepaliveTask.resetLastActivity();
		} catch (InterruptedStreamException e) {
			logger.finer("Receive timeout");
			return null;
		} catch (DataException e) {
			logger.warning("UT error while receiving: " + e + " - disconnecting");
			disconnect();
			throw e; // propagate to caller
		} catch (IOException e) {
			logger.warning("I/O error while receiving: " + e + " - disconnecting");
			disconnect();
			throw e; // propagate to caller
		} catch (Exception e) {
			logger.errorWithTrace("Unknown exception: ", e);
			throw new IOException(e.getMessage());
		}
		// Keepalives are skipped by recursion, so each keepalive adds one stack frame until a real
		// message or timeout arrives.
		if (frame.getType() == 2) {
			// This was only the keepalive message.
			// Call again for new message.
			return receiveMessage(timeout);
		} else {
			return frame.getBody();
		}
	}
	
	/** Connect to OTA sync server.
	 * 
	 * @param serverSettings ServerSettings object containing information about the server to connect to
	 * @return true if connection was successfully established
	 */
	public synchronized boolean connect(ServerSettings serverSettings) throws DataException,
	IOException {
		// Idempotent: a second call while connected does nothing and reports success.
		if (connected) {
			return true;
		}

		String username;
		String clientId;
		String password;

		// A present auth key selects user credentials; otherwise the device IMEI identifies the
		// client, and without an IMEI no connection is attempted.
		if (serverSettings.getRelayServerKey() != null) {
			// User-Key authentication
			username = serverSettings.getUserId();
			clientId = serverSettings.getIdentifier();
			password = serverSettings.getPassword();

		} else {
			// IMEI authentication
			
			Long imei = ImeiReader.getImei();
			if (imei == null) {
				return false;
			}

			username = null; // Specify IMEI authentication
			clientId = "OTAP:" + imei;
			password = null;
		}


		try {
			transport = new UtSocketTransport((byte) 7,
					sequenceNumber, (short)0, (byte) 2);
			UtSocketEndpoint endPoint = new UtSocketEndpoint(serverSettings.getMainHost(), serverSettings.getMainPort());

			transport.connectWithKey(endPoint, new UtAddress(username, clientId, password), serverSettings.getRelayServerKey());
			// Marked connected only after connectWithKey returns, so a failed attempt leaves the
			// object disconnected and retryable.
			connected = true;
			KeepaliveTask.resetLastActivity();
			stateNotifier.setState(ConnectionState.CONNECTED);
			return true;
		} catch (DataException e) {
			stateNotifier.reportError(e);
			throw e; // propagate error to caller
		} catch (IOException e) {
			stateNotifier.reportError(e);
			throw e; // propagate error to caller
		} catch (RuntimeException e) {
			stateNotifier.reportError(e);
			throw e; // propagate error to caller
		}
	}
	
	public void disconnectOnError(Exception e) throws IOException {
		stateNotifier.reportError(e);
		disconnect();
	}

	/**
	 * Disconnect the Sync connection
	 */
	public void disconnect() throws IOException {
		// Safe to call repeatedly; only the first call closes the transport and notifies
		// listeners.
		if (!connected) {
			return;
		}
		connected = false;
		transport.closeConnection();
		transport = null;
		stateNotifier.setState(ConnectionState.DISCONNECTED);
		logger.info("Disconnected");
	}

	public void sendMessage(byte[] bytes) throws IOException, DataException {
		if (!connected) {
			throw new IllegalStateException("Not connected. Connect before calling sendMessage()");
		}

		try {
			// Any send failure disconnects before rethrowing, so callers must reconnect before
			// sending again.
			transport.sendData(bytes);
			KeepaliveTask.resetLastActivity();
		} catch (DataException e) {
			logger.warningWithTrace("UT error while sending - disconnecting", e);
			disconnectOnError(e);
			throw e;
		} catch (IOException e) {
			logger.warningWithTrace("I/O error while sending - disconnecting", e);
			disconnectOnError(e);
			throw e;
		}
	}

	/**
	 * Send keepalive safely.
	 */
	public void sendKeepAlive() throws IOException, DataException {
		if (!connected) {
			throw new IllegalStateException("Not connected. Connect before calling sendKeepAlive()");
		}
		try {
			logger.info("Sending keep Alive to server");
			transport.sendKeepAlive();
		} catch (DataException e) {
			logger.warning("UT error while sending: " + e + " - disconnecting");
			disconnectOnError(e);
			throw e; // propagate to caller
		} catch (IOException e) {
			logger.warning("I/O error while sending: " + e + " - disconnecting");
			disconnectOnError(e);
			throw e; // propagate to caller
		}
	}
}
