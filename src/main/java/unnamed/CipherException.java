/*
 * An exception type built on BaseException, created with or without a message.
 */
package unnamed;

public class CipherException extends BaseException {
	public CipherException() {
	}

	public CipherException(String message) {
		super(message);
	}
}
