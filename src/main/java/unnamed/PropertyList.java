package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * The body of a PEC properties message: an int count followed by that many PecProperty records.
 */
public class PropertyList {
    private PecProperty[] properties;

    public PropertyList(PecProperty[] properties) {
        // A null array becomes an empty list, so writeTo writes a count of 0 and toString gives an
        // empty string.
        this.properties = (properties == null) ? new PecProperty[0] : properties;
    }

    public PropertyList(DataInputStream dis) throws IOException {
        int n = dis.readInt();
        // A negative count is refused before any record is read.
        if (n < 0) {
            throw new IOException("Invalid property count: " + n);
        }
        Vector read = new Vector();
        for (int i = 0; i < n; i++) {
            read.addElement(new PecProperty(dis));
        }
        // The array always holds exactly n records, because a read that fails has already thrown
        // out of the loop.
        properties = new PecProperty[n];
        read.copyInto(properties);
    }

    public void writeTo(DataOutputStream dos) throws IOException {
        dos.writeInt(properties.length);
        for (int i = 0; i < properties.length; i++) {
            properties[i].writeTo(dos);
        }
    }

    public PecProperty[] getProperties() {
        // Returns the held array, not a copy.
        return properties;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < properties.length; i++) {
            sb.append(properties[i]).append('\n');
        }
        return sb.toString();
    }
}
