package unnamed;

public abstract class BlockDigest {
    /**
     * Blocks are 4 bytes; byteCount counts every byte given to update or updateRange.
     */
    private byte[] buffer = new byte[4];
    private int bufferPos = 0;
    private long byteCount;
    public void reset() {
        byteCount = 0;
        bufferPos = 0;
        for (int i = 0; i < buffer.length; i++)
            buffer[i] = 0;
    }
    abstract public void transform();
    abstract public void processBlock(byte[] in, int iOff);
    abstract public void processLength(long bitCount);
    public void update(byte byteData) {
        buffer[bufferPos++] = byteData;
        if (bufferPos == buffer.length) {
            processBlock(buffer, 0);
            bufferPos = 0;
        }
        byteCount++;
    }
    public void updateRange(byte[] byteData, int iOff, int length) {
        int i = iOff;
        int nBytes = length;
        // doplnime nespracovanu cast buffra z minulej aktualizacie
        while (bufferPos != 0 && nBytes > 0) {
            update(byteData[i++]);
            nBytes--;
        }
        // spracovavame cely blok
        while (nBytes > buffer.length) {
            processBlock(byteData, i); // spracuj v cykle bloky krat 32 bitov
            i += buffer.length;
            nBytes -= buffer.length;
            // update counts bytes itself, so only this direct block path adds to byteCount.
            byteCount += buffer.length;
        }
        // zatial co zvysne byty budu v buffri
        while (nBytes > 0) {
            update(byteData[i++]);
            nBytes--;
        }
    }
    public void finish() {
        // Dlzka celej spravy v bitoch
        long bitCount = byteCount << 3;
        // Dopln poslednu neuplnu cast bloku
        update((byte)0x80);
        while (bufferPos != 0)
            // vypln zvysne nechane miesta v obloku nulami 
            update((byte)0);
        // Spracuj dlzku spravy
        processLength(bitCount);
        transform();
    }
}
