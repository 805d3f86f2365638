/*
 * Wraps a display name and an address string as a key/value pair, built either directly or by
 * decoding a raw address's bytes as UTF-8. Static helpers convert whole lists between raw and
 * wrapped forms and join them into one display string. Equality and hash use only the address.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

public class EmailAddress implements KeyValueSource {
    public EmailAddress(RawAddress address) {
        this(decodeString(address.getNameBytes()),
                decodeString(address.getAddressBytes()));
    }
    public EmailAddress(String name, String address) {
        this.name = name;
        this.address = address;
    }
    public String getKey() {
        return name;
    }
    public String getValue() {
        return address;
    }
    private static String decodeString(ByteString s) {
        // The last stored byte is left out before decoding, so five bytes give a four-byte string;
        // the byte array must hold at least one byte.
        byte[] debug = new byte[s.getBytes().length - 1];
        System.arraycopy(s.getBytes(), 0, debug, 0, debug.length);
        try {
            return new String(debug, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // can't happen - return null
            return null;
        }
    }
    public static KeyValueSource[] parseList(AddressList recipients) {
        RawAddress[] rawAddresses = recipients.getAddresses();
        KeyValueSource[] addresses = new KeyValueSource[rawAddresses.length];
        for (int i = 0; i < addresses.length; i++) {
            addresses[i] = new EmailAddress(rawAddresses[i]);
        }
        return addresses;
    }
    public static AddressList toRawList(KeyValueSource[] addresses) {
        RawAddress[] rawAddresses = new RawAddress[addresses.length];
        for (int i = 0; i < rawAddresses.length; i++) {
            try {
                // Each address is rebuilt with "SMTP" as its type; if encoding fails, the trace is
                // printed and that slot stays null.
                rawAddresses[i] = new RawAddress(addresses[i].getKey(), "SMTP",
                        addresses[i].getValue());
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return new AddressList(rawAddresses);
    }
    public static String joinAddresses(KeyValueSource[] addresses) {
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < addresses.length; i++) {
            if (i > 0) {
                result.append(", ");
            }
            // Uses toString, so each EmailAddress entry appears as name <address>.
            result.append(addresses[i].toString());
        }
        return result.toString();
    }
    /**
     * Equality compares only the address value, not the name, and so does hashCode.
     */
    public boolean equals(Object o) {
        if (!(o instanceof KeyValueSource)) {
            return false; // wrong type or null
        }
        // Any KeyValueSource with the same value matches, whatever its name or class; this
        // object's address must not be null here.
        return getValue().equals(((KeyValueSource) o).getValue());
    }
    public int hashCode() {
        return address == null ? 0 : address.hashCode();
    }
    public String toString() {
        // A null name prints as "null".
        return name + " <" + address + ">";
    }
    private final String name;
    private final String address;
}
