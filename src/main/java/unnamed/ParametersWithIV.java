package unnamed;

/**
 * Holds its own copy of an IV plus the parameters of the cipher it goes with.
 */
public class ParametersWithIV implements CipherParameters {

    private byte[] bytes;

    private CipherParameters parent;

    public ParametersWithIV(CipherParameters parent, byte[] data) {
        this(parent, data, 0, data.length);
    }

    public ParametersWithIV(CipherParameters parent, byte[] data, int offset, int length) {
        bytes = new byte[length];
        this.parent = parent;
        // Copies, so later changes to data are not seen; a bad offset or length throws.
        System.arraycopy(data, offset, bytes, 0, length);
    }

    /**
     * Returns the held copy itself, not a new one, so a caller that changes it changes the IV
     * these parameters carry.
     */
    public byte[] getBytes() {
        return bytes;
    }

    public CipherParameters getParent() {
        return parent;
    }
}
