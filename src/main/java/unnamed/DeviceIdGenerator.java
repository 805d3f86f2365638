/*
 * Produces 16-byte random values and digests built from a device id string. maskedRandomBytes
 * draws from one shared CryptoRandom, keeps the bits selected by andMask, can fill the cleared
 * bits from orMask, and can replace the result with the first 16 bytes of a Sha1Digest of it. The
 * masks and both flags are static, so setMaskBits, setDeviceId and setHashOutput change every
 * later masked value in the process.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

public class DeviceIdGenerator
{
    /**
     * Shared by all methods; each use is inside synchronized(random), so concurrent callers never
     * use it at the same time.
     */
    private static CryptoRandom random = new CryptoRandom();

    /**
     * One byte per output byte, where a set bit keeps the random bit; all 0xff until setMaskBits
     * runs, so output starts unmasked.
     */
    private static byte[] andMask =
    {(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte)
     0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff,
     (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff};

    private static byte[] orMask = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                                    0, 0};

    private static boolean useOrMask = false;

    private static boolean hashOutput = false;

    public static byte[] hashParts(String deviceId, byte[] salt, byte[] counter)
        throws UnsupportedEncodingException
    {
        Sha1Digest sha1 = new Sha1Digest();
        byte[] randHash = null;
        byte[] deviceKey = deviceId.getBytes();
        // Input is the device id's bytes in the platform default charset, then salt, then counter,
        // back to back.
        byte[] binTokenInput = new byte[deviceKey.length + salt.length + counter.length];

        System.arraycopy(deviceKey, 0, binTokenInput, 0, deviceKey.length);
        System.arraycopy(salt, 0, binTokenInput, deviceKey.length, salt.length);
        System.arraycopy(counter, 0, binTokenInput, deviceKey.length + salt.length, counter.length);

        // now hash that thing
        sha1.updateRange(binTokenInput, 0, binTokenInput.length);

        int sz = sha1.getDigestSize();

        // When the digest size equals the input length, the input buffer is reused for the output,
        // so the returned array is the one built above.
        if (sz == binTokenInput.length)
        {
            sha1.doFinal(binTokenInput, 0);
            randHash = binTokenInput;
        }
        else
        {
            randHash = new byte[sz];
            sha1.doFinal(randHash, 0);
        }

        return randHash;
    }

    public static byte[] randomBytes()
    {
        byte[] array = new byte[16];

        synchronized (random)
        {
            random.fillBytes(array);
        }

        return array;
    }

    public static void fillRandom(byte[] where)
    {
        synchronized (random)
        {
            random.fill(where, 0, 16);
        }
    }

    /**
     * Returns a new array and leaves the input unchanged, e.g. {1, 2, 3} gives {3, 2, 1}.
     */
    public static byte[] reverse(byte[] inputBytes)
    {
        byte[] reversedInputBytes = new byte[inputBytes.length];

        for (int i = 0; i < inputBytes.length; i++)
        {
            reversedInputBytes[i] = inputBytes[inputBytes.length - i - 1];
        }

        return reversedInputBytes;
    }

    public static byte[] maskedRandomBytes()
    {
        byte[] array = new byte[16];

        synchronized (random)
        {
            random.fillBytes(array);
        }

        applyMasks(array);

        return array;
    }

    private static byte[] applyMasks(byte[] array)
    {
        for (int i = 0; i < array.length; i++)
        {
            array[i] = (byte) (andMask[i] & array[i]);
        }

        if (useOrMask)
        {
            for (int i = 0; i < array.length; i++)
            {
                // inv has a 1 exactly where andMask cleared a bit, so only those bits are taken
                // from orMask.
                byte inv = (byte) (andMask[i] ^ 0xff);

                array[i] = (byte) (array[i] | (inv & orMask[i]));
            }
        }

        if (hashOutput)
        {
            Sha1Digest sha1 = new Sha1Digest();
            byte[] digest = null;

            // hash the result
            sha1.updateRange(array, 0, array.length);

            // Whatever the digest size, only its first 16 bytes are copied back, so the returned
            // array stays 16 bytes long.
            int sz = sha1.getDigestSize();

            if (sz == array.length)
            {
                sha1.doFinal(array, 0);
                digest = array;
            }
            else
            {
                digest = new byte[sz];
                sha1.doFinal(digest, 0);
            }

            // copy the results to array
            System.arraycopy(digest, 0, array, 0, 16);
        }

        return array;
    }

    public static void setMaskBits(int bits) throws IllegalArgumentException
    {
        if ((bits < 1) || (bits > 127))
        {
            throw new IllegalArgumentException("Argument not in [1..127]: " +
                                               bits);
        }

        // With bits = 12, byte 0 gets 0xff and bits drops to 4; byte 1 takes four 1s then four 0s,
        // giving 0xF0, and bits goes negative; bytes 2 to 15 become 0.
        for (int i = 0; i < 16; i++)
        {
            byte m = 0x00;

            if (bits <= 0)
            {
                m = 0;
            }
            else if (bits >= Byte.SIZE)
            {
                m = (byte) 0xff;
            }
            else
            {
                // Shifts in a 1 while bits remain and 0 after, so the kept bits are the high-order
                // ones of the byte.
                for (int b = 0; b < Byte.SIZE; b++)
                {
                    m = (byte) (m << 1);
                    m = (byte) (m | ((bits > 0) ? 1 : 0));
                    bits--;
                }
            }

            andMask[i] = m;
            bits -= 8;
        }
    }

    public static void setDeviceId(boolean useOr, String s)
        throws IllegalArgumentException
    {
        if ((s == null) || (s.length() < 15))
        {
            throw new IllegalArgumentException("Invalid IMEI");
        }

        useOrMask = useOr;
        orMask = extractDigits(s);
    }

    private static byte[] extractDigits(String s)
    {
        byte[] a = new byte[16];
        a[0] = 0;

        // a[0] stays 0; up to 15 decimal digits fill a[1..15] as their character codes ('7'
        // becomes 55), other characters are skipped and unfilled slots stay 0.
        for (int i = 0, count = 1;
                (i < s.length()) && (count < 16); i++)
        {
            if ((s.charAt(i) >= '0') && (s.charAt(i) <= '9'))
            {
                a[count++] = (byte) s.charAt(i);
            }
        }

        return a;
    }

    public static void setHashOutput(boolean turnOn)
    {
        hashOutput = turnOn;
    }
}
