/*
 * An EmailException that carries an optional message and nothing else.
 */
package unnamed;

public class MalformedDataException extends EmailException {
	
	public MalformedDataException() {
		super();
	}
	
	public MalformedDataException(String msg) {
		super(msg);
	}
	
}
