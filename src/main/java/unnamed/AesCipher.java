package unnamed;

/**
 * AES in CBC mode (the "aes-cbc" payloads and the invitation data): the key is the raw AES
 * key, the IV is all zeros, and the data is padded with PKCS#7 (Pkcs7Padding), so the
 * ciphertext is the plaintext length rounded up to the next whole 16-byte block.
 */
public class AesCipher {
    /** The IV of every message: one block of zeros. */
    private static final byte[] IV = new byte[16];

    private final CipherParameters params;
    private final BlockCipher cipher = new CbcBlockCipher(new AesEngine());
    private final BlockCipherPadding padding = new Pkcs7Padding();

    public AesCipher(byte[] key) {
        params = new ParametersWithIV(new ByteArrayData(key), IV);
    }

    public synchronized byte[] encrypt(byte[] data) throws EmailException {
        int blockSize = cipher.getBlockSize();
        // There is always room for at least one padding byte: 20 bytes give 32, 16 give 32, and 0
        // give 16.
        byte[] out = new byte[(data.length / blockSize + 1) * blockSize];
        System.arraycopy(data, 0, out, 0, data.length);
        padding.addPadding(out, data.length);
        // Initialised on every call, so each message starts its CBC chain from the zero IV;
        // synchronized because calls share one cipher.
        init(true);
        for (int i = 0; i < out.length; i += blockSize) {
            cipher.processBlock(out, i, out, i);
        }
        return out;
    }

    public synchronized byte[] decrypt(byte[] data) throws EmailException {
        int blockSize = cipher.getBlockSize();
        // Empty or partial-block input is refused before any decryption.
        if (data.length == 0 || data.length % blockSize != 0) {
            throw new EmailException("AES data is not a whole number of blocks: " + data.length);
        }
        byte[] out = new byte[data.length];
        init(false);
        for (int i = 0; i < data.length; i += blockSize) {
            cipher.processBlock(data, i, out, i);
        }
        try {
            // padCount throws CipherException on bad padding, which is reported as EmailException.
            byte[] result = new byte[out.length - padding.padCount(out)];
            System.arraycopy(out, 0, result, 0, result.length);
            return result;
        } catch (CipherException e) {
            throw new EmailException("AES decryption failed", e);
        }
    }

    private void init(boolean encrypting) throws EmailException {
        try {
            cipher.init(encrypting, params);
        } catch (IllegalArgumentException e) {
            throw new EmailException("Invalid AES key", e);
        }
    }
}
