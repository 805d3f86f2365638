package unnamed;

/**
 * Base of the UT transport: holds the frame factory for the UT version, the address the frames
 * carry and the two flags of the AUTH_REGISTER frame.
 */
public abstract class UtTransport {
    protected final Logger log = Logger.getInstance();
    protected final UtMessageFactory factory;
    /** First AUTH_REGISTER flag: toggle write on transfer. */
    protected boolean toggleWriteOnTransfer;
    /** Second AUTH_REGISTER flag: out-of-order acking with big message ids. */
    protected boolean useBigMsgId;
    /**
     * This is null until setAddress is called, while the factory meanwhile uses UtAddress.DEFAULT.
     */
    private UtAddress address;

    /**
     * Every frame carries validityId as its limit.
     */
    protected UtTransport(byte version, int validityId) {
        // An unsupported version throws IllegalArgumentException out of this constructor.
        factory = UtMessageFactory.forVersion(version);
        factory.setLimit(validityId);
    }

    /**
     * The UT version, which decides how the transport authenticates.
     */
    public byte getVersion() {
        return factory.getVersion();
    }

    /**
     * Sets the payload content id of the frames; UT 5 frames have none and throw.
     */
    public void setPayloadContentId(byte contentId) {
        factory.setPayloadContentId(contentId);
    }

    public UtAddress getAddress() {
        return address;
    }

    /**
     * The frames built from now on carry this address.
     */
    public void setAddress(UtAddress address) {
        this.address = address;
        // Frames built before this call keep the old address.
        factory.setAddress(address);
    }
}
