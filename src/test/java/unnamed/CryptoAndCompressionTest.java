package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.junit.Test;

public class CryptoAndCompressionTest {

    /**
     * Two hex digits per byte.
     */
    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    @Test
    public void aesBlockMatchesFips197Vector() throws Exception {
        BlockCipher aes = new AesEngine();
        aes.init(true, new ByteArrayData(hex("000102030405060708090a0b0c0d0e0f")));
        byte[] out = new byte[16];
        aes.processBlock(hex("00112233445566778899aabbccddeeff"), 0, out, 0);
        assertEquals("69C4E0D86A7B0430D8CDB78070B4C55A", HexUtil.toHex(out));
    }

    @Test
    public void aesCbcZeroIvPkcs7MatchesJce() throws Exception {
        byte[] key = hex("2b7e151628aed2a6abf7158809cf4f3c");
        // 17 bytes pad to two 16-byte blocks: 32.
        byte[] plain = "seventeen bytes!!".getBytes("UTF-8");
        javax.crypto.Cipher jce = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding");
        jce.init(javax.crypto.Cipher.ENCRYPT_MODE, new javax.crypto.spec.SecretKeySpec(key, "AES"),
                new javax.crypto.spec.IvParameterSpec(new byte[16]));
        AesCipher cipher = new AesCipher(key);
        byte[] encrypted = cipher.encrypt(plain);
        assertArrayEquals(jce.doFinal(plain), encrypted);
        assertEquals(32, encrypted.length);
        assertArrayEquals(plain, cipher.decrypt(encrypted));
        // Empty input still round-trips through one padding block.
        assertArrayEquals(new byte[0], cipher.decrypt(cipher.encrypt(new byte[0])));
    }

    @Test(expected = EmailException.class)
    public void aesRejectsWrongKey() throws Exception {
        // Decrypting under another key must throw EmailException rather than return bytes.
        byte[] encrypted = new AesCipher(new byte[16]).encrypt(new byte[5]);
        byte[] otherKey = new byte[16];
        otherKey[0] = 1;
        new AesCipher(otherKey).decrypt(encrypted);
    }

    /** Phones that make their keys in the same millisecond still get different keys. */
    @Test
    public void generatorsMadeTogetherGiveDifferentBytes() {
        // Three rounds, so one lucky difference does not pass the test.
        for (int i = 0; i < 3; i++) {
            byte[] a = new byte[16];
            byte[] b = new byte[16];
            new CryptoRandom().fillBytes(a);
            new CryptoRandom().fillBytes(b);
            assertFalse(java.util.Arrays.equals(a, b));
        }
    }

    @Test
    public void zlibRoundTripAndInteropWithJavaUtilZip() throws Exception {
        StringBuffer sb = new StringBuffer();
        // 3000 lines from only 97 distinct ones, so the data compresses to under a quarter.
        for (int i = 0; i < 3000; i++) {
            sb.append("line ").append(i % 97).append('\n');
        }
        byte[] data = sb.toString().getBytes("UTF-8");
        ZlibCodec codec = new ZlibCodec();
        byte[] compressed = codec.compress(data);
        assertTrue(compressed.length < data.length / 4);
        assertArrayEquals(data, codec.decompress(compressed));

        Inflater inflater = new Inflater();
        inflater.setInput(compressed);
        // finished() shows the inflater read to the stream end, trailer included.
        byte[] back = new byte[data.length];
        assertEquals(data.length, inflater.inflate(back));
        assertTrue(inflater.finished());
        assertArrayEquals(data, back);

        Deflater deflater = new Deflater();
        deflater.setInput(data);
        deflater.finish();
        // data.length is ample, since the compressed form is far smaller.
        byte[] buf = new byte[data.length];
        int n = deflater.deflate(buf);
        byte[] javaCompressed = new byte[n];
        System.arraycopy(buf, 0, javaCompressed, 0, n);
        assertArrayEquals(data, codec.decompress(javaCompressed));
    }

    @Test
    public void zlibRejectsTruncatedStream() throws Exception {
        byte[] compressed = new ZlibCodec().compress("hello hello hello".getBytes("UTF-8"));
        // Dropping 3 bytes cuts into the Adler-32 trailer.
        byte[] cut = new byte[compressed.length - 3];
        System.arraycopy(compressed, 0, cut, 0, cut.length);
        try {
            new ZlibCodec().decompress(cut);
            fail();
        } catch (EmailException expected) {
        }
    }

    @Test
    public void checksumsMatchKnownValues() throws Exception {
        byte[] check = "123456789".getBytes("US-ASCII");
        assertEquals(0x29B1, Checksum.compute(check, 9));
        // A length of 0 covers no bytes and gives the starting value 0xFFFF.
        assertEquals(0xFFFF, Checksum.compute(check, 0));
        byte[] wiki = "Wikipedia".getBytes("US-ASCII");
        // Adler-32 starts from 1.
        assertEquals(0x11E60398L, new Adler32Calculator().update(1L, wiki, 0, wiki.length));
    }

    @Test
    public void digestsMatchComparesWholeArrays() {
        assertTrue(ArrayUtil.digestsMatch(hex("0102"), hex("0102")));
        assertFalse(ArrayUtil.digestsMatch(hex("0102"), hex("0103")));
        // A null array never matches.
        assertFalse(ArrayUtil.digestsMatch(hex("01"), null));
        // Uppercase, always two digits: 10 gives "0A".
        assertEquals("0AFF", HexUtil.toHexByte(10) + HexUtil.toHexByte(255));
    }
}
