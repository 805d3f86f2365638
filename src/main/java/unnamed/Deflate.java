package unnamed;

/**
 * The compressor behind ZStream's initDeflate/deflate/endDeflate, handed on to jzlib's
 * Deflater. jzlib writes straight into the ZStream's output
 * buffer, so nothing is left pending here for ZStream.flushPending.
 */
public class Deflate {
	/**
	 * Always empty here, and pending stays 0, because jzlib writes output directly into the
	 * ZStream.
	 */
	public byte[] pendingBuf = new byte[0];
	public int pendingOut;
	public int pending;
	// 1 for raw deflate data without the zlib header and Adler-32 trailer
	public int noHeader;

	private com.jcraft.jzlib.Deflater engine = new com.jcraft.jzlib.Deflater();

	/**
	 * A negative bits asks for raw deflate data, as ZStream.initDeflateWindow passes it.
	 */
	public int init(ZStream z, int level, int bits) {
		// This is recorded from the sign of bits before the engine runs, whether or not
		// engine.init succeeds.
		noHeader = bits < 0 ? 1 : 0;
		return engine.init(level, bits);
	}

	public int deflate(ZStream z, int flush) {
		// The stream's buffers and counters go into the engine before the call and come back after
		// it, so the ZStream sees the advanced positions.
		z.copyTo(engine);
		int ret = engine.deflate(flush);
		z.copyFrom(engine);
		return ret;
	}

	public int end() {
		return engine.end();
	}
}
