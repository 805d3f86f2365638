/*
 * Exception for data errors; each constructor passes its arguments straight to NestedException.
 */
package unnamed;

public class DataException extends NestedException {

	public DataException() {
		super();
	}

	public DataException(String message) {
		super(message);
	}

	public DataException(String message, Throwable cause) {
		super(message, cause);
	}
}
