package unnamed;

/**
 * a basic application exception.
 */
public class AppException extends NestedException
{
    /**
     * Creates a new AppException with no message or cause.
     */
    public AppException()
    {
        // Each constructor passes its argument straight to NestedException; this class adds no
        // fields or behaviour.
        super();
    }

    /**
     * Creates a new AppException with the given message.
     *
     * @param message a description of the exception.
     */
    public AppException(String message)
    {
        super(message);
    }

    /**
     * Creates a new AppException with the cause set.
     *
     * @param cause the exception that caused the current exception to be thrown.
     */
    public AppException(Throwable cause)
    {
        super(cause);
    }
}
