package unnamed;

/**
 * Sync exception for input that fails validation.
 */
public class ValidationException extends SyncException {

	public ValidationException() {
		super();
	}

	public ValidationException(String message) {
		super(message);
	}
}
