package unnamed;

/**
 * Writes bytes as upper-case hexadecimal, two digits a byte.
 */
public class HexUtil {
    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    public static String toHex(byte[] data) {
        // Empty data gives an empty string; null data throws NullPointerException.
        StringBuffer sb = new StringBuffer(data.length * 2);
        for (int i = 0; i < data.length; i++) {
            // The mask turns a negative byte into 0 to 255, so -1 gives "FF".
            sb.append(toHexByte(data[i] & 0xff));
        }
        return sb.toString();
    }

    /**
     * The two hex digits of the low 8 bits of b.
     */
    public static String toHexByte(int b) {
        // Bits above the low 8 are ignored; for example, 0x1A5 gives "A5".
        return new String(new char[] { DIGITS[(b >> 4) & 0xf], DIGITS[b & 0xf] });
    }
}
