package unnamed;

/**
 * A cipher failure that is unchecked, so it can propagate without throws clauses.
 */
public class RuntimeCryptoException extends RuntimeException {
	
	public RuntimeCryptoException() {
		super();
	}
	
	public RuntimeCryptoException(String message) {
		super(message);
	}

}
