package unnamed;

/**
 * stores information that is common to all application elements.
 * <p>
 * Elements are things you can do with the application.
 */
public abstract class BaseElement implements MessagePart
{
    /** the account to which this element belongs. */
    public final AppContext account;

    /** the id of this element's message. */
    private final int messageId;

    /** the size of this element's content the client holds, sent when it asks for the rest. */
    public final int heldSize;

    /** the estimated size of this element's message. */
    public final int sizeEstimate;

    /** 1 when the content is not fetched here (a large message, or an attachment the client may
     * not store), so that fetching it throws RangeException; else 0. */
    public final int fetchMode;

    /** the stored message this element belongs to, set by MessageEntry. */
    public StoredMessage listener;

    /**
     * Creates a new element with the necessary information.
     *
     * @param account the account that owns this element.
     * @param messageId the id of the element's message.
     * @param heldSize the size of the content the client holds.
     * @param sizeEstimate the estimated size of the message.
     * @param fetchMode 1 when the content is not fetched here, else 0.
     */
    public BaseElement(AppContext account, int messageId, int heldSize, int sizeEstimate,
                       int fetchMode)
    {
        this.account = account;
        // messageId is private with no accessor in this class; subclasses report an id through
        // getEmailId.
        this.messageId = messageId;
        this.heldSize = heldSize;
        this.sizeEstimate = sizeEstimate;
        // The values are stored as given; fetchMode is not checked to be 0 or 1, and no size is
        // checked to be non-negative.
        this.fetchMode = fetchMode;
    }

    /**
     * called by the stored message to associate itself with the element.
     *
     * @param listener the stored message this element belongs to.
     */
    public void setListener(StoredMessage listener)
    {
        // listener is also a public field, so it can be assigned directly; this call accepts null
        // and replaces any earlier listener.
        this.listener = listener;
    }

    /**
     * @return the size of the element's content the client holds.
     */
    public int getHeldSize()
    {
        // heldSize is final, so this returns the value given at construction.
        return heldSize;
    }

    /**
     * @return packet encoding this element.
     * @throws AppException
     */
    public abstract Email toPacket() throws AppException;

    /**
     * @return the id of the element's e-mail.
     */
    public abstract int getEmailId();

    /**
     * @return the element's size.
     */
    public abstract int getSize();

    /**
     * @return the element's MIME type.
     */
    public abstract String getMimeType();

    /**
     * @return the element's description.
     */
    public abstract String getDescription();

    /**
     * @return true if this element's whole content is stored
     */
    public abstract boolean isAvailable(int threshold);

    /**
     * @return the element's stream model.
     */
    public abstract StreamConnection getModel();
}
