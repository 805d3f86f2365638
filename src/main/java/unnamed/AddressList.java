package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * An address list on the wire (to, cc, bcc or from of an Email): an int count followed by that
 * many RawAddress records.
 */
public class AddressList {
    private RawAddress[] addresses;

    public AddressList() {
        this(new RawAddress[0]);
    }

    public AddressList(RawAddress[] addresses) {
        // Null becomes an empty array, so writeTo, getSize and toString never meet null.
        this.addresses = (addresses == null) ? new RawAddress[0] : addresses;
    }

    public AddressList(DataInputStream in) throws IOException {
        int n = in.readInt();
        if (n < 0) {
            throw new IOException("Invalid address count: " + n);
        }
        // Reading into a Vector first means a bogus large count fails at the stream's end before
        // an array of that size is made.
        Vector read = new Vector();
        for (int i = 0; i < n; i++) {
            read.addElement(new RawAddress(in));
        }
        addresses = new RawAddress[n];
        read.copyInto(addresses);
    }

    public void writeTo(DataOutputStream out) throws IOException {
        out.writeInt(addresses.length);
        for (int i = 0; i < addresses.length; i++) {
            addresses[i].writeTo(out);
        }
    }

    public int getSize() {
        // 4 bytes for the count; two addresses of 10 and 12 bytes give 26.
        int size = 4;
        for (int i = 0; i < addresses.length; i++) {
            size += addresses[i].getSize();
        }
        return size;
    }

    public RawAddress[] getAddresses() {
        return addresses;
    }

    public boolean equals(Object o) {
        return o instanceof AddressList && ArrayUtil.arraysEqual(addresses, ((AddressList) o).addresses);
    }

    public int hashCode() {
        // Only the length, which equal lists share, so it agrees with equals.
        return addresses.length;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < addresses.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(addresses[i]);
        }
        return sb.toString();
    }
}
