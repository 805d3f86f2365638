/*
 * Computes SHA-1 on top of BlockDigest. processBlock packs each 4 input bytes into the next
 * big-endian word of w and runs transform once 16 words are in. processLength puts the length into
 * words 14 and 15. doFinal calls the inherited finish, writes the five chaining values as 20 bytes
 * and resets.
 */
package unnamed;

// name sha1
public class Sha1Digest extends BlockDigest {
    private int h0;
    private int h1;
    private int h2;
    private int h3;
    private int h4;
    private int[] w = new int[80];
    private int wOff;

    public Sha1Digest() {
        reset();
    }

    public int getDigestSize() {
        return 20;
    }

    public void processBlock(byte[] in, int inOff) {
        this.w[wOff++] = ((in[inOff] & 0xff) << 24) | ((in[inOff + 1] & 0xff) << 16)
                | ((in[inOff + 2] & 0xff) << 8) | (in[inOff + 3] & 0xff);

        if (wOff == 16) {
            transform();
        }

    }

    private void packInt(int v, byte[] output, int outOff) {
        output[outOff] = (byte) (v >>> 24);
        output[outOff + 1] = (byte) (v >>> 16);
        output[outOff + 2] = (byte) (v >>> 8);
        output[outOff + 3] = (byte) v;
    }

    /**
     * Words 14 and 15 must hold the length, so when data already reaches past word 14, that block
     * is transformed first and the length goes into a fresh zeroed one.
     */
    public void processLength(long length) {
        if (wOff > 14) {
            transform();
        }

        this.w[14] = (int) (length >>> 32);
        this.w[15] = (int) (length & 0xffffffffL);
    }

    /**
     * The output needs 20 bytes from outOff; the digest is left reset for a new message.
     */
    public int doFinal(byte[] output, int outOff) {
        finish();

        packInt(this.h0, output, outOff);
        packInt(this.h1, output, outOff + 4);
        packInt(this.h2, output, outOff + 8);
        packInt(this.h3, output, outOff + 12);
        packInt(this.h4, output, outOff + 16);

        reset();

        return 20;
    }

    public void reset() {
        super.reset();

        // SHA-1 initial chaining values.
        this.h0 = 0x67452301;
        this.h1 = 0xefcdab89;
        this.h2 = 0x98badcfe;
        this.h3 = 0x10325476;
        this.h4 = 0xc3d2e1f0;

        this.wOff = 0;

        for (int i = 0; i != this.w.length; i++) {
            this.w[i] = 0;
        }
    }

    //
    // round functions
    //
    private int f(int u, int v, int w) {
        // Per bit, takes v where u is 1 and w where u is 0.
        return ((u & v) | ((~u) & w));
    }

    private int h(int u, int v, int w) {
        // Parity of the three words, used in rounds 2 and 4.
        return (u ^ v ^ w);
    }

    private int g(int u, int v, int w) {
        // Majority: a bit is set when at least two inputs have it.
        return ((u & v) | (u & w) | (v & w));
    }

    private int rotateLeft(int x, int n) {
        // Valid for n from 1 to 31; callers pass 1, 5 and 30.
        return (x << n) | (x >>> (32 - n));
    }

    public void transform() {
        //
        // expand 16 word block into 80 word blocks.
        //
        for (int i = 16; i <= 79; i++) {
            // Each new word is the XOR of words 3, 8, 14 and 16 back, rotated left by one.
            this.w[i] = rotateLeft((this.w[i - 3] ^ this.w[i - 8] ^ this.w[i - 14] ^ this.w[i - 16]), 1);
        }

        //
        // set up working variables.
        //
        int a = this.h0;
        int b = this.h1;
        int c = this.h2;
        int d = this.h3;
        int e = this.h4;

        //
        // round 1
        //
        for (int j = 0; j <= 19; j++) {
            // In every round, each step shifts the five working words down, with the old b rotated
            // by 30 into c and t becoming the new a.
            int t = rotateLeft(a, 5) + f(b, c, d) + e + this.w[j] + 0x5a827999;
            e = d;
            d = c;
            c = rotateLeft(b, 30);
            b = a;
            a = t;
        }

        //
        // round 2
        //
        for (int j = 20; j <= 39; j++) {
            int t = rotateLeft(a, 5) + h(b, c, d) + e + this.w[j] + 0x6ed9eba1;
            e = d;
            d = c;
            c = rotateLeft(b, 30);
            b = a;
            a = t;
        }

        //
        // round 3
        //
        for (int j = 40; j <= 59; j++) {
            int t = rotateLeft(a, 5) + g(b, c, d) + e + this.w[j] + 0x8f1bbcdc;
            e = d;
            d = c;
            c = rotateLeft(b, 30);
            b = a;
            a = t;
        }

        //
        // round 4
        //
        for (int j = 60; j <= 79; j++) {
            int t = rotateLeft(a, 5) + h(b, c, d) + e + this.w[j] + 0xca62c1d6;
            e = d;
            d = c;
            c = rotateLeft(b, 30);
            b = a;
            a = t;
        }

        // Adding the block's result into the chaining values carries state to the next block.
        this.h0 += a;
        this.h1 += b;
        this.h2 += c;
        this.h3 += d;
        this.h4 += e;

        //
        // reset the offset and clean out the word buffer.
        //
        this.wOff = 0;
        // Clearing leaves zeros in any word the next block does not fill.
        for (int i = 0; i != this.w.length; i++) {
            this.w[i] = 0;
        }
    }
}
