package unnamed;

/**
 * A cipher that works on one fixed-size block at a time.
 */
public interface BlockCipher {
    /**
     * encrypting picks the direction; params is the key, with an IV if one is used.
     */
    public void init(boolean encrypting, CipherParameters params) throws IllegalArgumentException;

    public int getBlockSize();

    public int processBlock(byte[] in, int inOff, byte[] out, int outOff)
        throws ValidationException, IllegalStateException;

    public void reset();
}
