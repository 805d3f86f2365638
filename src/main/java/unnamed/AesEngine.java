package unnamed;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * The AES block cipher (16-byte blocks, 16/24/32-byte keys), handed on to BouncyCastle's AES
 * engine. It takes its key as a ByteArrayData.
 */
public class AesEngine implements BlockCipher {
    private AESEngine engine = new AESEngine();

    public void init(boolean encrypting, CipherParameters params) throws IllegalArgumentException {
        // Any other parameter type throws IllegalArgumentException.
        if (!(params instanceof ByteArrayData)) {
            throw new IllegalArgumentException("AES needs a ByteArrayData key");
        }
        // BouncyCastle's AESEngine itself rejects keys that are not 16, 24 or 32 bytes long.
        engine.init(encrypting, new KeyParameter(((ByteArrayData) params).getBytes()));
    }

    public int getBlockSize() {
        return engine.getBlockSize();
    }

    public int processBlock(byte[] in, int inOff, byte[] out, int outOff)
        throws ValidationException, IllegalStateException {
        return engine.processBlock(in, inOff, out, outOff);
    }

    public void reset() {
        engine.reset();
    }
}
