package unnamed;

/**
 * Cipher exception for input that fails validation.
 */
public class ValidationException extends RuntimeCryptoException {

	public ValidationException() {
		super();
	}

	public ValidationException(String message) {
		super(message);
	}
}
