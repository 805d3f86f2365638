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

    /** this element's bitfield. */
    private final int flags;

    /** this element's width. */
    public final int width;

    /** this element's height. */
    public final int height;

    /** this element's priority. */
    public final int priority;

    /** listener for stored message updates. */
    public StoredMessage listener;

    /**
     * Creates a new element with the necessary information.
     *
     * @param account the account that owns this element.
     * @param flags the element's bitfield.
     * @param width the element's width.
     * @param height the element's height.
     * @param priority the element's priority.
     */
    public BaseElement(AppContext account, int flags, int width, int height,
                       int priority)
    {
        this.account = account;
        this.flags = flags;
        this.width = width;
        this.height = height;
        this.priority = priority;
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
     * @return the element's width.
     */
    public int getWidth()
    {
        return width;
    }

    /**
     * @return packet encoding this element.
     * @throws AppException
     */
    public abstract Email toPacket() throws AppException;

    /**
     * @return the element's stream offset.
     */
    public abstract int getOffset();

    /**
     * @return the element's type.
     */
    public abstract int getType();

    /**
     * @return the element's name.
     */
    public abstract String getName();

    /**
     * @return the element's description.
     */
    public abstract String getDescription();

    /**
     * @return true if this element can execute all the given flags
     */
    public abstract boolean accepts(int flags);

    /**
     * @return the element's stream model.
     */
    public abstract StreamConnection getModel();
}
