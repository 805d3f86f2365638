/*
 * Random subclass whose bits come from a SHA-1 digest instead of the inherited linear formula.
 * Seeds and feed() data are hashed in, and fill() turns the digest into output by rehashing a
 * counter with the previous 20-byte block. Since next() is overridden, inherited Random methods
 * that call it use this source too.
 */
package unnamed;

import java.util.Random;

public class CryptoRandom extends Random {
    private static CryptoRandom instance = new CryptoRandom();
    
    private long counter = 1;
    private Sha1Digest digest = new Sha1Digest();

    private byte[] pool = new byte[digest.getDigestSize()];
    private byte[] intBuffer = new byte[4];
    private byte[] longBuffer = new byte[8];

    public CryptoRandom() {
        super(0);
        setSeed(System.currentTimeMillis());
        // The time alone can be guessed: the free heap, a new object's hash and how far a loop
        // counts before each of a few clock ticks are mixed in too.
        setSeed(Runtime.getRuntime().freeMemory());
        setSeed(new Object().hashCode());
        for (int i = 0; i < 8; i++) {
            long tick = System.currentTimeMillis();
            long count = 1;
            while (System.currentTimeMillis() == tick) {
                count++;
            }
            setSeed(count);
        }
    }
    
    public void feed(byte[] in) {
        digest.updateRange(in, 0, in.length);
    }

    public void fillBytes(byte[] out) {
        fill(out, 0, out.length);
    }

    public void fill(byte[] out, int outOff, int len) {
        int poolOff = 0;

        // Finishing the digest gives the first 20 bytes from everything fed so far and resets the
        // digest.
        digest.doFinal(this.pool, 0);

        for (int i = 0; i != len; i++) {
            // Each further block rehashes the counter with the last block; for len 45, blocks
            // start at bytes 0, 20 and 40.
            if (poolOff == this.pool.length) {
                byte[] seed = longToBytes(this.counter++);

                digest.updateRange(seed, 0, seed.length);
                digest.updateRange(this.pool, 0, this.pool.length);

                digest.doFinal(this.pool, 0);

                poolOff = 0;
            }

            out[outOff + i] = this.pool[poolOff++];
        }

        // Feeding the counter and last block back means the next fill starts from new digest
        // input.
        byte[] seed = longToBytes(this.counter++);

        digest.updateRange(seed, 0, seed.length);
        digest.updateRange(this.pool, 0, this.pool.length);
    }

    public void setSeed(long seed) {
        // A zero seed is ignored, so super(0) adds nothing to the digest.
        if (seed != 0) {
            feed(longToBytes(seed));
        }
    }

    public int nextInt() {
        fillBytes(this.intBuffer);

        int result = 0;

        for (int i = 0; i < 4; i++) {
            result = (result << 8) + (this.intBuffer[i] & 0xff);
        }

        return result;
    }

    public final int next(int numBits) {
        int numBytes = (numBits + 7) / 8;
        byte[] bytes = new byte[numBytes];

        fillBytes(bytes);

        int result = 0;

        for (int i = 0; i < numBytes; i++) {
            result = (result << 8) + (bytes[i] & 0xff);
        }

        // Example: numBits 31 reads 4 bytes and masks with 0x7fffffff; for 32 the mask casts to -1
        // and keeps all bits.
        return result & (int) ((1L << numBits) - 1);

    }

    /**
     * Writes little-endian into the shared longBuffer; the same array is returned every time and
     * is overwritten by the next call.
     */
    private byte[] longToBytes(long value) {
        for (int i = 0; i != this.longBuffer.length; i++) {
            this.longBuffer[i] = (byte) value;
            value >>>= 8;
        }

        return this.longBuffer;
    }
}
