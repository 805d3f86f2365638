package unnamed;

/**
 * Unchecked, so it can propagate without throws clauses.
 */
public class SyncException extends RuntimeException {
	
	public SyncException() {
		super();
	}
	
	public SyncException(String message) {
		super(message);
	}

}
