package unnamed;

/**
 * Frame factory for UT 6 and above: every frame carries the limit (status), the payload content
 * id (priority) and the user, host and path of the current connection. Subclasses give the
 * version and the AUTH_REGISTER frame.
 */
public abstract class BaseMessage extends MessageFactory2 {
	protected Connection2 connection;
	/** The limit every frame carries. */
	protected int status;
	/** The payload content id every frame carries (ProtocolNames.utContentNames). */
	protected byte priority;

	public BaseMessage(Connection2 connection) {
		this.connection = connection;
	}

	public UtFrame createMessage(byte opcode) {
		UtFrame message = new UtFrame(getVersion());
		message.setOpcode(opcode);
		message.setLimit(status);
		message.setContentId(priority);
		message.setUserName(connection.getUserName());
		message.setHost(connection.getHost());
		message.setPath(connection.getPath());
		message.reapplyDefaults();
		return message;
	}

	public UtFrame appendByte(UtFrame message, byte b) {
		return appendBytes(message, new byte[] { b });
	}

	public UtFrame appendBytes(UtFrame message, byte[] bytes) {
		byte[] old = message.getPayload();
		byte[] joined = new byte[old.length + bytes.length];
		System.arraycopy(old, 0, joined, 0, old.length);
		System.arraycopy(bytes, 0, joined, old.length, bytes.length);
		message.setData(joined);
		return message;
	}

	public UtFrame decode(byte[] data) {
		return appendBytes(createMessage((byte) 0), data);
	}

	public UtFrame createRegister() {
		return createMessage((byte) 1);
	}

	public UtFrame createAck() {
		return createMessage((byte) 3);
	}

	public UtFrame createKeepAlive() {
		return createMessage((byte) 7);
	}

	public UtFrame createChallenge(byte[] challenge) {
		return appendBytes(createMessage((byte) 9), challenge);
	}

	public UtFrame createResponse(byte[] response) {
		return appendBytes(createMessage((byte) 10), response);
	}

	public UtFrame createOk() {
		return createMessage((byte) 11);
	}

	public Connection2 getProvider() {
		return connection;
	}

	public void setProvider(Connection2 provider) {
		connection = provider;
	}

	public void setLimit(int limit) {
		status = limit;
	}

	public void setPayloadContentId(byte contentId) {
		priority = contentId;
	}
}
