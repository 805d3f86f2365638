package unnamed;

import java.io.DataOutputStream;
import java.io.OutputStream;

/**
 * The data stream a log record is written through.
 */
public class LogDataOutputStream extends DataOutputStream {
	public LogDataOutputStream(OutputStream out) {
		// Adds nothing of its own; every method is DataOutputStream's.
		super(out);
	}
}
