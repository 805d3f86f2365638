package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * One e-mail address on the wire: display name, address type (such as "SMTP") and address, each a
 * zero-terminated UTF-8 byte string.
 */
public class RawAddress {
    private final ByteString name;
    private final ByteString type;
    private final ByteString address;

    public RawAddress(String name, String type, String address) throws UnsupportedEncodingException {
        this.name = encode(name);
        this.type = encode(type);
        this.address = encode(address);
    }

    /**
     * Reads the fields in the order writeTo writes them.
     */
    public RawAddress(DataInputStream in) throws IOException {
        name = new ByteString(in);
        type = new ByteString(in);
        address = new ByteString(in);
    }

    /**
     * A null text is sent as the empty string, so a decoded address always has a terminator.
     */
    private static ByteString encode(String text) throws UnsupportedEncodingException {
        byte[] utf = (text == null ? "" : text).getBytes("UTF-8");
        // The array is one byte longer than the UTF-8 form, and its last byte stays 0 as the
        // terminator. For example, "ab" gives three bytes.
        byte[] bytes = new byte[utf.length + 1];
        System.arraycopy(utf, 0, bytes, 0, utf.length);
        return new ByteString(bytes);
    }

    public void writeTo(DataOutputStream out) throws IOException {
        name.writeTo(out);
        type.writeTo(out);
        address.writeTo(out);
    }

    public int getSize() {
        return name.getSize() + type.getSize() + address.getSize();
    }

    public ByteString getNameBytes() {
        return name;
    }

    public ByteString getAddressBytes() {
        return address;
    }

    public boolean equals(Object o) {
        if (!(o instanceof RawAddress)) {
            return false;
        }
        RawAddress other = (RawAddress) o;
        return name.equals(other.name) && type.equals(other.type) && address.equals(other.address);
    }

    /**
     * Hashes only the address, which equal objects always share, so hashCode agrees with equals.
     */
    public int hashCode() {
        return address.toString().hashCode();
    }

    public String toString() {
        return name + " <" + address + ">";
    }
}
