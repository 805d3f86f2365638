package unnamed;

import java.io.InterruptedIOException;

/**
 * Thrown when a read or write on a stream is interrupted.
 */
public class InterruptedStreamException extends InterruptedIOException {
}
