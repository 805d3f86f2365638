package unnamed;

/**
 * Pads the last block for a block cipher; padCount may throw CipherException.
 */
public interface BlockCipherPadding {
    public void init(CryptoRandom random) throws IllegalArgumentException;
    public int addPadding(byte[] buffer, int offset);
    public int padCount(byte[] stream) throws CipherException;
}
