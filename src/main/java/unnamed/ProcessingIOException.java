/*
 * IOException subtype that can carry an optional detail message.
 */
package unnamed;

import java.io.IOException;

public class ProcessingIOException extends IOException {
    public ProcessingIOException() {
    }

    public ProcessingIOException(String msg) {
        super(msg);
    }
}
