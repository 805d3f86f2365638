// Stand-in for the JSR-75 PIM device API that MicroEmulator 2.0.4 lacks; only the members the client calls.
package javax.microedition.pim;

import java.util.Enumeration;

/**
 * An open list of PIM items.
 */
public interface PIMList {

    /** Items having a field value that contains matchingValue, ignoring case. */
    Enumeration items(String matchingValue) throws PIMException;

    void close() throws PIMException;
}
