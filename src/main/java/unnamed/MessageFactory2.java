package unnamed;

public abstract class MessageFactory2 {
	public abstract Settings2 createMessage();

	public abstract Settings2 createHeader();

	public abstract Settings2 createSignatureBlock();

	public abstract Settings2 createEmptyBlock();

	public abstract Settings2 createFromBytes(byte[] data);

	public abstract Settings2 createWithFlags(boolean disableCompression, boolean useKey);

	public abstract Settings2 encryptBlock(byte[] origBytes);

	public abstract Settings2 parseBlock(byte[] messageBytes);

	public abstract byte getVersion();

	public abstract void setVersion(byte version);

	/**
	 * Builds the factory for a message format version using the default provider.
	 */
	public static MessageFactory2 forVersion(byte version) {
		return forVersionAndProvider(version, Connection2.DEFAULT);
	}

	/**
	 * A null provider falls back to Connection2.DEFAULT. Only versions 5 and 7 are accepted. Any
	 * other version throws IllegalArgumentException.
	 */
	public static MessageFactory2 forVersionAndProvider(byte version, Connection2 provider) {
		if (provider == null) {
			provider = Connection2.DEFAULT;
		}
		switch (version) {
		case 5:
			return new Ut5MessageFactory(provider);
		case 7:
			return new FlaggedRequest(provider);
		default:
			throw new IllegalArgumentException("UT Version " + version + "is not supported.");
		}
	}

	public abstract Connection2 getProvider();

	public abstract void setProvider(Connection2 provider2);

}
