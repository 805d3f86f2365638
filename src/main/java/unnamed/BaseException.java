package unnamed;

/**
 * Checked exception with an optional message; the parent of CipherException.
 */
public class BaseException extends Exception {
    /**
     * With no message, getMessage returns null.
     */
    public BaseException() {
    }

    public BaseException(String message) {
        super(message);
    }
}
