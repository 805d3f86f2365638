package unnamed;

/**
 * The decompressor behind ZStream's initDeflate/deflate/endDeflate (ZStream's names run the
 * other way round), handed on to jzlib's Inflater.
 */
public class Deflater {
	private com.jcraft.jzlib.Inflater engine = new com.jcraft.jzlib.Inflater();

	/**
	 * A negative w asks for raw deflate data, as ZStream.initDeflateWindow passes it.
	 */
	public int init(ZStream z, int w) {
		return engine.init(w);
	}

	public int deflate(ZStream z, int flush) {
		z.copyTo(engine);
		int ret = engine.inflate(flush);
		z.copyFrom(engine);
		return ret;
	}

	public int end(ZStream z) {
		return engine.end();
	}
}
