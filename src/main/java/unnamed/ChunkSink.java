package unnamed;

/**
 * Moves data between byte buffers; writeFrom may throw CipherException.
 */
public interface ChunkSink {
    public void setListener(CryptoRandom l) throws IllegalArgumentException;
    public int readInto(byte[] buffer, int offset);
    public int writeFrom(byte[] stream) throws CipherException;
}
