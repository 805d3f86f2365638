/*
 * Updates a running Adler-32 checksum with len bytes of b from off. The low 16 bits of adler hold
 * the byte sum s1 and the high 16 bits hold s2, the sum of successive s1 values; both are kept
 * modulo 65521.
 */
package unnamed;

public final class Adler32Calculator {
  public long update(long adler, byte[] b, int off, int len) {
    int BASE = 65521;
    int NMAX = 5552;

    // A null array returns 1, the Adler-32 starting value, and ignores adler.
    if (b == null) return 1L;

    long s1 = adler & 0xffffL;
    long s2 = (adler >> 16) & 0xffffL;

    while (len > 0) {
      int k = len < NMAX ? len : NMAX;
      len -= k;
      while (k >= 16) {
        s1 += b[off++] & 0xff;
        s2 += s1;
        s1 += b[off++] & 0xff;
        s2 += s1;
        s1 += b[off++] & 0xff;
        s2 += s1;
        s1 += b[off++] & 0xff;
        s2 += s1;
        s1 += b[off++] & 0xff;
        s2 += s1;
        s1 += b[off++] & 0xff;
        s2 += s1;
        s1 += b[off++] & 0xff;
        s2 += s1;
        s1 += b[off++] & 0xff;
        s2 += s1;
        s1 += b[off++] & 0xff;
        s2 += s1;
        s1 += b[off++] & 0xff;
        s2 += s1;
        s1 += b[off++] & 0xff;
        s2 += s1;
        s1 += b[off++] & 0xff;
        s2 += s1;
        s1 += b[off++] & 0xff;
        s2 += s1;
        s1 += b[off++] & 0xff;
        s2 += s1;
        s1 += b[off++] & 0xff;
        s2 += s1;
        s1 += b[off++] & 0xff;
        s2 += s1;
        k -= 16;
      }
      if (k != 0) {
        do {
          s1 += b[off++] & 0xff;
          s2 += s1;
        } while (--k != 0);
      }
      s1 %= BASE;
      s2 %= BASE;
    }
    // E.g. adler 1 and the single byte 'a' (97) give s1 = 98 and s2 = 98, so the result is
    // 0x00620062.
    return (s2 << 16) | s1;
  }
}
