package unnamed;

/**
 * Standard Base64 with '=' padding, working on bytes and chars without a charset.
 */
public class Base64Codec
{

    /**
     * Encode the byte data to base64 string.
     *
     * @param binaryData byte data
     * @return String containing base64 encoded data
     */
    public static String encode(final byte[] binaryData) {
        boolean more = true;
        StringBuffer oData = new StringBuffer();
        int padLen = 0;
        int ip = 0;
        while (more) {
            int bits;
            try {
                // The end of the input is found by the bounds exception rather than a length
                // check; empty input gives "".
                bits = binaryData[ip] & 0xff;
            } catch (IndexOutOfBoundsException ioobe) {
                break;
            }
            // padLen holds the number of missing bytes if the read fails
            try {
                // padLen is set before each read, so when a read fails it counts the bytes missing
                // from this group.
                padLen = 2;
                bits = bits << 8 | binaryData[ip + 1] & 0xff;
                padLen = 1;
                bits = bits << 8 | binaryData[ip + 2] & 0xff;
                padLen = 0;
            } catch (IndexOutOfBoundsException ioobe) {
                more = false;
                // Shifts the partial group to 24 bits; one trailing byte gives two characters and
                // "==".
                bits <<= padLen * 8;
            }
            // Writes 4 minus padLen characters from the high six bits down.
            for (int z = 3; z >= 0 && z >= padLen; z--) {
                oData.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".charAt(bits >> z * 6 & 0x3F));
            }
            ip += 3;
        }
        for (int p = 0; p < padLen; p++) { oData.append('='); }
        return oData.toString();
    }

    /**
     * Decode base64 bytes into a string.
     *
     * @param base64Data the base64 encoded bytes
     * @return decoded data as a string
     */
    public static String decode(byte[] base64Data) {
        StringBuffer oData = new StringBuffer();

        // Input length must be a multiple of 4, or reading ip + i overflows the array.
        for (int ip = 0; ip < base64Data.length; ip += 4) {
            int iOut = 0;
            int padLen = 0;
            for (int i = 0; i < 4; i++) {
                char chr = (char) base64Data[ip + i];
                if (chr == '=') {
                    padLen = 4 - i;
                    break;
                } else {
                    // Characters outside the alphabet give indexOf -1, which the 0x3F mask turns
                    // into 63.
                    iOut = (iOut << 6) | ("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".indexOf(chr) & 0x3F);
                }
            }
            // With padLen 2 only 12 bits were read; shifting by 12 aligns them so one byte comes
            // out.
            iOut <<= padLen * 6;
            for (int z = 2; z >= padLen; z--) {
                // Each byte becomes a char as is, so the result holds raw byte values, not decoded
                // text.
                oData.append((char) (iOut >> z * 8 & 0xFF));
            }
        }
        return oData.toString();
    }

}
