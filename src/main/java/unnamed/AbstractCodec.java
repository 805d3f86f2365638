package unnamed;

/**
 * Base of the UT transport: holds the frame factory (core) for the UT version, the address the
 * frames carry (the listener) and the two flags of the AUTH_REGISTER frame.
 */
public abstract class AbstractCodec {
    protected final Logger log = Logger.getInstance();
    protected final UtMessageFactory core;
    /** First AUTH_REGISTER flag: toggle write on transfer. */
    protected boolean closed;
    /** Second AUTH_REGISTER flag: out-of-order acking with big message ids. */
    protected boolean paused;
    private Connection2 listener;

    /**
     * Every frame carries validityId as its limit.
     */
    protected AbstractCodec(byte version, int validityId) {
        core = UtMessageFactory.forVersion(version);
        core.setLimit(validityId);
    }

    /**
     * The UT version, which decides how the transport authenticates.
     */
    public byte getType() {
        return core.getVersion();
    }

    /**
     * Sets the payload content id of the frames; UT 5 frames have none and throw.
     */
    public void setType(byte contentId) {
        core.setPayloadContentId(contentId);
    }

    public Connection2 getListener() {
        return listener;
    }

    /**
     * The frames built from now on carry this address.
     */
    public void setListener(Connection2 listener) {
        this.listener = listener;
        core.setProvider(listener);
    }
}
