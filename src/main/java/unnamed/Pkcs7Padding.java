package unnamed;

/**
 * PKCS#7 block padding: n bytes each of value n fill the last block, a whole block of them
 * when the data already ends on a block boundary.
 * addPadding adds the padding, padCount counts it.
 */
public class Pkcs7Padding implements BlockCipherPadding {
    /**
     * PKCS#7 needs no randomness.
     */
    public void init(CryptoRandom random) throws IllegalArgumentException {
    }

    /**
     * Pads buffer from offset to its end and returns the number of bytes added.
     */
    public int addPadding(byte[] buffer, int offset) {
        // Example: with a 16-byte buffer and offset 13, three bytes of value 3 are written and 3
        // is returned. An offset equal to the buffer length writes nothing and returns 0.
        byte code = (byte) (buffer.length - offset);
        while (offset < buffer.length) {
            buffer[offset++] = code;
        }
        return code;
    }

    /**
     * Returns the number of padding bytes at the end of the last block stream.
     */
    public int padCount(byte[] stream) throws CipherException {
        // The last byte, read unsigned, is the pad length; a stream ending in 04 04 04 04 gives 4.
        // An empty stream throws ArrayIndexOutOfBoundsException here, not CipherException.
        int count = stream[stream.length - 1] & 0xff;
        // A count of 0 or one longer than the stream is refused before the loop, so the loop never
        // starts below index 0.
        if (count < 1 || count > stream.length) {
            throw new CipherException("pad block corrupted");
        }
        for (int i = stream.length - count; i < stream.length; i++) {
            if ((stream[i] & 0xff) != count) {
                throw new CipherException("pad block corrupted");
            }
        }
        return count;
    }
}
