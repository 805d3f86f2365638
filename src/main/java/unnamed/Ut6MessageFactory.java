package unnamed;

/**
 * Frame factory for UT 6 and above: every frame carries the limit, the payload content id and
 * the user, host and path of the current address. Subclasses give the
 * version and the AUTH_REGISTER frame.
 */
public abstract class Ut6MessageFactory extends UtMessageFactory {
	protected UtAddress address;
	/** The limit every frame carries. */
	protected int limit;
	/** The payload content id every frame carries (ProtocolNames.utContentNames). */
	protected byte contentId;

	public Ut6MessageFactory(UtAddress address) {
		this.address = address;
	}

	public UtFrame createMessage(byte opcode) {
		// The limit and content id are read here, so setLimit and setPayloadContentId only affect
		// frames created afterwards.
		UtFrame message = new UtFrame(getVersion());
		message.setOpcode(opcode);
		message.setLimit(limit);
		message.setContentId(contentId);
		message.setUserName(address.getUserName());
		message.setHost(address.getHost());
		message.setPath(address.getPath());
		// Puts empty strings in place of the parts the address leaves null, such as those of
		// UtAddress.DEFAULT.
		message.reapplyDefaults();
		return message;
	}

	public UtFrame appendByte(UtFrame message, byte b) {
		return appendBytes(message, new byte[] { b });
	}

	public UtFrame appendBytes(UtFrame message, byte[] bytes) {
		// The payload is never null for frames from createMessage, because reapplyDefaults has
		// run. A frame whose data was set to null throws here.
		byte[] old = message.getPayload();
		// Example: 3 bytes held plus 2 appended give a new 5-byte array, and the frame's old array
		// is left unchanged.
		byte[] joined = new byte[old.length + bytes.length];
		System.arraycopy(old, 0, joined, 0, old.length);
		System.arraycopy(bytes, 0, joined, old.length, bytes.length);
		message.setData(joined);
		return message;
	}

	public UtFrame createData(byte[] data) {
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

	public UtAddress getAddress() {
		return address;
	}

	public void setAddress(UtAddress address) {
		// Only frames created afterwards carry the new address. A null address makes createMessage
		// throw.
		this.address = address;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	public void setPayloadContentId(byte contentId) {
		this.contentId = contentId;
	}
}
