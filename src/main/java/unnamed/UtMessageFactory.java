package unnamed;

/**
 * Builds the UT frames the transport sends; the opcodes are those of ProtocolNames.opcodeNames.
 */
public abstract class UtMessageFactory {
	/** REGISTER (1). */
	public abstract UtFrame createRegister();

	/** ACK (3). */
	public abstract UtFrame createAck();

	/** AUTH_ACCEPT (11). */
	public abstract UtFrame createOk();

	/** KEEPALIVE (7). */
	public abstract UtFrame createKeepAlive();

	/** DATA (0) carrying data. */
	public abstract UtFrame createData(byte[] data);

	/** AUTH_REGISTER (8). */
	public abstract UtFrame createAuthRegister(boolean toggleWriteOnTransfer, boolean useBigMsgId);

	/** AUTH_CHAL (9) carrying the challenge. */
	public abstract UtFrame createChallenge(byte[] challenge);

	/** AUTH_RESP (10) carrying the response digest. */
	public abstract UtFrame createResponse(byte[] response);

	public abstract byte getVersion();

	/**
	 * The version is fixed by the factory class that forVersion picks.
	 */
	public void setVersion(byte version) {
		// Only the factory's own version passes; any other version throws and leaves the factory
		// unchanged.
		if (version != getVersion()) throw new IllegalArgumentException("UT Version " + version + " needs its own factory");
	}

	public abstract void setLimit(int limit);

	public abstract void setPayloadContentId(byte contentId);

	/**
	 * Builds the factory for a message format version using the default address.
	 */
	public static UtMessageFactory forVersion(byte version) {
		return forVersionAndAddress(version, UtAddress.DEFAULT);
	}

	/**
	 * A null address falls back to UtAddress.DEFAULT. Only versions 5 and 7 are accepted. Any
	 * other version throws IllegalArgumentException.
	 */
	public static UtMessageFactory forVersionAndAddress(byte version, UtAddress address) {
		if (address == null) {
			address = UtAddress.DEFAULT;
		}
		// Version 6 throws here, because Ut6MessageFactory is abstract and has no instance of its
		// own.
		switch (version) {
		case 5:
			return new Ut5MessageFactory(address);
		case 7:
			return new Ut7MessageFactory(address);
		default:
			throw new IllegalArgumentException("UT Version " + version + "is not supported.");
		}
	}

	public abstract UtAddress getAddress();

	public abstract void setAddress(UtAddress address);

}
