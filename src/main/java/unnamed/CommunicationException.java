package unnamed;

/**
 * A failed exchange with the server, carrying the exception that caused it.
 */
public class CommunicationException extends Exception {
	private final Throwable cause;

	/**
	 * A null cause gives the message "null".
	 */
	public CommunicationException(Throwable cause) {
		super(String.valueOf(cause));
		this.cause = cause;
	}

	public Throwable getCause() {
		return cause;
	}
}
