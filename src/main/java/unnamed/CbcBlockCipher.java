package unnamed;

/**
 * implements Cipher Block Chaining (CBC) mode on top of a simple cipher.
 */
public class CbcBlockCipher implements BlockCipher
{
    private byte[] iv, feedback, savedBlock;
    private int blockSize;
    private BlockCipher cipher = null;
    private boolean encrypting;

    /**
     * Basic constructor.
     *
     * @param cipher the block cipher to be used as the basis of chaining.
     */
    public CbcBlockCipher(
        BlockCipher     cipher)
    {
        this.cipher = cipher;
        this.blockSize = cipher.getBlockSize();

        // The IV starts all zeros until init supplies a ParametersWithIV.
        this.iv = new byte[blockSize];
        this.feedback = new byte[blockSize];
        this.savedBlock = new byte[blockSize];
    }

    /**
     * Initialise the cipher and, possibly, the initialisation vector (IV).
     * If an IV isn't passed as part of the parameter, the previous IV
     * (initially all zeros) is kept.
     *
     * @param encrypting if true the cipher is initialised for encryption,
     *                   if false for decryption.
     * @param params the key and other data required by the cipher.
     * @exception IllegalArgumentException if the IV length differs from the
     * block size.
     */
    public void init(
        boolean         encrypting,
        CipherParameters params)
        throws IllegalArgumentException
    {
        this.encrypting = encrypting;

        // A ParametersWithIV carries the IV, and its parent holds the parameters for the underlying
        // cipher.
        if (params instanceof ParametersWithIV) {
            ParametersWithIV p = (ParametersWithIV) params;
            byte [] bytes = p.getBytes();
            if (bytes.length != blockSize)
                throw new IllegalArgumentException(
                                "initialisation vector must be the same length as block size");

            System.arraycopy(bytes, 0, iv, 0, bytes.length);

            // The feedback is reset from the new IV before the cipher is initialised.
            reset();

            cipher.init(encrypting, p.getParent());
        } else {
            reset();

            cipher.init(encrypting, params);
        }
    }

    /**
     * return the block size of the underlying cipher.
     *
     * @return the block size of the underlying cipher.
     */
    public int getBlockSize()
    {
        return cipher.getBlockSize();
    }

    /**
     * process one block of input from the array in and write it to
     * the out array.
     *
     * @param in the array containing the input data.
     * @param inOff offset into the in array the data starts at.
     * @param out the array the output data will be copied into.
     * @param outOff the offset into the out array the output will start at.
     * @exception ValidationException if there isn't enough data in in.
     * @return the number of bytes processed and produced.
     */
    public int processBlock(
        byte[]      in,
        int         inOff,
        byte[]      out,
        int         outOff)
        throws
        ValidationException, IllegalStateException
    {
        return (encrypting)
            ? encryptBlock(in, inOff, out, outOff)
            : decryptBlock(in, inOff, out, outOff);
    }

    /**
     * Reset the chaining vector back to the IV and reset the underlying
     * cipher.
     */
    public void reset()
    {
        // Restoring feedback from the IV lets a new message start its chain without calling init
        // again.
        System.arraycopy(iv, 0, feedback, 0, iv.length);

        cipher.reset();
    }

    /**
     * Do the appropriate processing for CBC mode encryption.
     *
     * @param in the array containing the data to be encrypted.
     * @param inOff offset into the in array the data starts at.
     * @param out the array the encrypted data will be copied into.
     * @param outOff the offset into the out array the output will start at.
     * @exception ValidationException if there isn't enough data in in.
     * @return the number of bytes processed and produced.
     */
    private int encryptBlock(
        byte[]      in,
        int         inOff,
        byte[]      out,
        int         outOff)
        throws ValidationException, IllegalStateException
    {
        // Only the input length is checked; the underlying cipher is relied on to reject a short
        // output.
        if ((inOff + blockSize) > in.length)
        {
            throw new ValidationException("input buffer too short");
        }

        /*
         * XOR the feedback with the plaintext value.
         */
        for (int  i= 0; i < blockSize; i++)
        {
            // The XOR works in place on feedback, which is then overwritten with the ciphertext
            // below.
            feedback[i] ^= in[inOff + i];
        }

        int length = cipher.processBlock(feedback, 0, out, outOff);

        /*
         * copy ciphertext to feedback buffer for  next round.
         *
         */
        System.arraycopy(out, outOff, feedback, 0, feedback.length);

        return length;
    }

    /**
     * Do the appropriate processing for CBC mode decryption.
     *
     * @param in the array containing the data to be decrypted.
     * @param inOff offset into the in array the data starts at.
     * @param out the array the decrypted data will be copied into.
     * @param outOff the offset into the out array the output will start at.
     * @exception ValidationException if there isn't enough data in in.
     * @return the number of bytes processed and produced.
     */
    private int decryptBlock(
        byte[]      in,
        int         inOff,
        byte[]      out,
        int         outOff)
        throws ValidationException, IllegalStateException
    {
        if ((inOff + blockSize) > in.length)
        {
            throw new ValidationException("input buffer too short");
        }

        // The ciphertext is saved before decrypting, because in and out may be the same array and
        // it becomes the next block's feedback.
        System.arraycopy(in, inOff, savedBlock, 0, blockSize);

        int length = cipher.processBlock(in, inOff, out, outOff);

        for (int  i= 0; i < blockSize; i++)
        {
            out[outOff + i] ^= feedback[i];
        }

        // The buffers are swapped rather than copied; feedback now holds this block's ciphertext.
        byte[] temp = feedback;

        feedback = savedBlock;

        savedBlock = temp;

        return length;
    }
}
