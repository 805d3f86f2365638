package unnamed;

import java.io.ByteArrayOutputStream;

/**
 * Compresses and decompresses whole buffers as zlib streams (RFC 1950: header, deflate data,
 * Adler-32 trailer) through ZStream, whose deflate compresses and whose inflate decompresses.
 */
public class ZlibCodec {
    private static final int Z_OK = 0;
    private static final int Z_STREAM_END = 1;
    private static final int Z_NO_FLUSH = 0;
    private static final int Z_FINISH = 4;
    private static final int Z_DEFAULT_COMPRESSION = -1;
    private static final int BUFFER_SIZE = 4096;

    public byte[] compress(byte[] data) throws EmailException {
        ZStream z = new ZStream();
        // The stream is zlib-wrapped, as interop with java.util.zip's default Inflater and
        // Deflater needs.
        z.initDeflate(Z_DEFAULT_COMPRESSION, false);
        try {
            return run(z, data, true);
        } finally {
            // In finally, so the stream's state is freed even when run throws.
            z.endDeflate();
        }
    }

    public byte[] decompress(byte[] data) throws EmailException {
        ZStream z = new ZStream();
        z.initInflate(false);
        try {
            return run(z, data, false);
        } finally {
            z.endInflate();
        }
    }

    /**
     * Feeds all of data through z until the stream ends; an error or data that ends before the
     * stream does throws.
     */
    private byte[] run(ZStream z, byte[] data, boolean compressing) throws EmailException {
        z.inputBuffer = data;
        z.inputPos = 0;
        z.inputAvail = data.length;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[BUFFER_SIZE];
        int ret;
        do {
            // The output window is reset each round, so every round fills at most BUFFER_SIZE
            // bytes that are then appended.
            z.outputBuffer = buf;
            z.outputPos = 0;
            z.outputAvail = buf.length;
            // All input is present from the start, so deflate finishes at once; inflate just runs
            // until it reaches the stream end.
            ret = compressing ? z.deflate(Z_FINISH) : z.inflate(Z_NO_FLUSH);
            // Any other code throws. This is how truncated input ends, since otherwise the loop
            // would wait for a STREAM_END that never comes.
            if (ret != Z_OK && ret != Z_STREAM_END) {
                throw new EmailException((compressing ? "zlib compression failed: " : "zlib decompression failed: ")
                        + ret + " " + z.msg);
            }
            // outputPos was reset to 0, so it counts only this round's bytes.
            out.write(buf, 0, z.outputPos);
        } while (ret != Z_STREAM_END);
        return out.toByteArray();
    }
}
