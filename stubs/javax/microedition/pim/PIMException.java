// Stand-in for the JSR-75 PIM device API that MicroEmulator 2.0.4 lacks; only the members the client calls.
package javax.microedition.pim;

/**
 * Thrown when a PIM list cannot be opened or read.
 */
public class PIMException extends Exception {

    public PIMException(String detailMessage) {
        super(detailMessage);
    }
}
