package unnamed;

/**
 * Message factory for protocol version 5; operations that need later versions throw
 * IllegalStateException.
 */
public class Ut5MessageFactory extends MessageFactory2 {

    public Connection2 connection;
    public int limit;

    public byte getVersion() {
        return 5;
    }

    public Ut5MessageFactory(Connection2 connection) {
        limit = 0;
        this.connection = connection;
    }

    public Settings2 createRequest() {
        Settings2 message = newAddressedMessage((byte) 1);
        message.reapplyDefaults();
        return message;
    }

    public Settings2 createResponse() {
        return newAddressedMessage((byte) 3);
    }

    public Settings2 createPayload(byte data[]) {
        return fillPayload(newAddressedMessage((byte) 0), data);
    }

    public Settings2 createEmpty() {
        return newMessage((byte) 7);
    }

    public Settings2 fillPayload(Settings2 message, byte data[]) {
        message.setData(data);
        message.reapplyDefaults();
        return message;
    }

    /**
     * Every message carries the current limit; reapplyDefaults runs after each set of changes.
     */
    public Settings2 newMessage(byte mode) {
        Settings2 message = new Settings2(getVersion());
        message.setMode(mode);
        message.setLimit(limit);
        message.reapplyDefaults();
        return message;
    }

    /**
     * Adds user, host and path from the current connection; setHeader changes them for later
     * messages.
     */
    public Settings2 newAddressedMessage(byte mode) {
        Settings2 message = newMessage(mode);
        message.setUserName(connection.getUserName());
        message.setHost(connection.getHost());
        message.setPath(connection.getPath());
        message.reapplyDefaults();
        return message;
    }

    public Settings2 createUnsupported() {
        throw new IllegalStateException("Unsupported in UT 5");
    }

    public Settings2 createUnsupportedPayload(byte data[]) {
        throw new IllegalStateException("Unsupported in UT 5");
    }

    public Settings2 createUnsupportedFlag(boolean b) {
        throw new IllegalStateException("Unsupported in UT 5");
    }

    public Settings2 createUnsupportedCopy(byte data[]) {
        throw new IllegalStateException("Unsupported in UT 5");
    }

    public Connection2 getHeader() {
        return connection;
    }

    public void setHeader(Connection2 connection) {
        this.connection = connection;
    }

    public void setPayloadContentId(byte contentId) {
        throw new IllegalStateException("UT6 Payload content ID not supported on UT 5");
    }

    /**
     * Out-of-order ACKs throw at once; in-order ACKs fail too because the flag builder is not
     * supported here.
     */
    public Settings2 createAckMessage(boolean flag, boolean outOfOrder) {
        if (outOfOrder) {
            throw new IllegalStateException("Out of order ACKs require UT 7 or above");
        } else {
            return createUnsupportedFlag(flag);
        }
    }
}
