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

    /** the length of this element's message text. */
    public final int textLength;

    /** the estimated size of this element's message. */
    public final int sizeEstimate;

    /** 1 for a large message, else 0. */
    public final int sizeClass;

    /** listener for stored message updates. */
    public StoredMessage listener;

    /**
     * Creates a new element with the necessary information.
     *
     * @param account the account that owns this element.
     * @param messageId the id of the element's message.
     * @param textLength the length of the message text.
     * @param sizeEstimate the estimated size of the message.
     * @param sizeClass 1 for a large message, else 0.
     */
    public BaseElement(AppContext account, int messageId, int textLength, int sizeEstimate,
                       int sizeClass)
    {
        this.account = account;
        this.messageId = messageId;
        this.textLength = textLength;
        this.sizeEstimate = sizeEstimate;
        this.sizeClass = sizeClass;
    }

    /**
     * called by session manager to associate itself with the element.
     *
     * @param listener the listener for session updates.
     */
    public void setListener(StoredMessage listener)
    {
        this.listener = listener;
    }

    /**
     * @return the length of the element's message text.
     */
    public int getTextLength()
    {
        return textLength;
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
    public abstract boolean isAvailable(int flags);

    /**
     * @return the element's stream model.
     */
    public abstract StreamConnection getModel();
}
