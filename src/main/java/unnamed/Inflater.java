package unnamed;

/**
 * The decompressor behind ZStream's initInflate/inflate/endInflate, handed on to jzlib's Inflater.
 */
public class Inflater {
	private com.jcraft.jzlib.Inflater engine = new com.jcraft.jzlib.Inflater();

	/**
	 * A negative w asks for raw deflate data, as ZStream.initInflateWindow passes it.
	 */
	public int init(ZStream z, int w) {
		return engine.init(w);
	}

	public int inflate(ZStream z, int flush) {
		// Buffers and counters are copied into the engine before inflating and back after, so the
		// ZStream sees the new positions.
		z.copyTo(engine);
		int ret = engine.inflate(flush);
		z.copyFrom(engine);
		return ret;
	}

	public int end(ZStream z) {
		return engine.end();
	}
}
