package unnamed;

/**
 * The class of a message record on the wire (the int an Email ends with).
 */
public class MessageClass {
    /**
     * MAIL is the only instance that can exist, since the constructor is private.
     */
    public static final MessageClass MAIL = new MessageClass(0);

    private final int value;

    private MessageClass(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
