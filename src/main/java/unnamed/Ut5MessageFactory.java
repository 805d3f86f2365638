/*
 * Builds version-5 UtFrame messages. Every frame starts in newMessage with version 5, an opcode
 * and the current limit. Register, ack and data frames then go through newAddressedMessage, which
 * adds the user name, host and path from the current address; keep-alives carry none. Operations
 * that version 5 lacks throw IllegalStateException.
 */
package unnamed;

public class Ut5MessageFactory extends UtMessageFactory {

    public UtAddress address;
    /**
     * The limit is copied into each frame when newMessage builds it, so setLimit affects only
     * frames built afterwards.
     */
    public int limit;

    public byte getVersion() {
        return 5;
    }

    public Ut5MessageFactory(UtAddress address) {
        // The limit stays 0 until setLimit is called.
        limit = 0;
        this.address = address;
    }

    public UtFrame createRegister() {
        // reapplyDefaults runs in newMessage, again in newAddressedMessage, and once more here
        // after all fields are set.
        UtFrame message = newAddressedMessage((byte) 1);
        message.reapplyDefaults();
        return message;
    }

    public UtFrame createAck() {
        return newAddressedMessage((byte) 3);
    }

    public UtFrame createData(byte data[]) {
        return fillPayload(newAddressedMessage((byte) 0), data);
    }

    public UtFrame createKeepAlive() {
        return newMessage((byte) 7);
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public UtFrame fillPayload(UtFrame message, byte data[]) {
        message.setData(data);
        message.reapplyDefaults();
        return message;
    }

    public UtFrame newMessage(byte opcode) {
        UtFrame message = new UtFrame(getVersion());
        message.setOpcode(opcode);
        message.setLimit(limit);
        message.reapplyDefaults();
        return message;
    }

    /**
     * Adds user, host and path from the current address; setAddress changes them for later
     * messages.
     */
    public UtFrame newAddressedMessage(byte opcode) {
        UtFrame message = newMessage(opcode);
        message.setUserName(address.getUserName());
        message.setHost(address.getHost());
        message.setPath(address.getPath());
        message.reapplyDefaults();
        return message;
    }

    public UtFrame createOk() {
        throw new IllegalStateException("Unsupported in UT 5");
    }

    public UtFrame createChallenge(byte data[]) {
        throw new IllegalStateException("Unsupported in UT 5");
    }

    public UtFrame createUnsupportedFlag(boolean b) {
        throw new IllegalStateException("Unsupported in UT 5");
    }

    public UtFrame createResponse(byte data[]) {
        throw new IllegalStateException("Unsupported in UT 5");
    }

    public UtAddress getAddress() {
        return address;
    }

    public void setAddress(UtAddress address) {
        this.address = address;
    }

    public void setPayloadContentId(byte contentId) {
        throw new IllegalStateException("UT6 Payload content ID not supported on UT 5");
    }

    public UtFrame createAuthRegister(boolean flag, boolean outOfOrder) {
        // Both branches throw here: outOfOrder fails at once, and otherwise createUnsupportedFlag
        // throws the version-5 error.
        if (outOfOrder) {
            throw new IllegalStateException("Out of order ACKs require UT 7 or above");
        } else {
            return createUnsupportedFlag(flag);
        }
    }
}
