package unnamed;

public final class ZStream {
	public byte[] inputBuffer; // next input byte
	public int inputPos;
	public int inputAvail; // number of bytes available in inputBuffer
	public long totalIn; // total nb of input bytes read so far

	public byte[] outputBuffer; // next output byte should be put there
	public int outputPos;
	public int outputAvail; // remaining free space in outputBuffer
	public long totalOut; // total nb of bytes output so far
	public String msg;

	public Deflate deflater; // the compressor state

	public Inflater inflater;

	public int mode;

	// running checksum of the input
	public long adler;

	public Adler32Calculator checksum = new Adler32Calculator();

	/**
	 * Uses a 15-bit window; nowrap is passed on as a negative window size.
	 */
	public int initInflate(boolean nowrap) {
		return initInflateWindow(15, nowrap);
	}

	public int initInflateWindow(int w, boolean nowrap) {
		inflater = new Inflater();
		int ret;
		// A negative window value tells the inflater to read raw data with no header or checksum.
		ret = inflater.init(this, nowrap ? -w : w);
		return ret;
	}

	/**
	 * Returns -2 when no inflater has been set up or after endInflate.
	 */
	public int inflate(int flush) {
		if (inflater == null)
			return -2;
		return inflater.inflate(this, flush);
	}

	/**
	 * Drops the inflater after ending it, so later inflate or endInflate calls return -2.
	 */
	public int endInflate() {
		if (inflater == null)
			return -2;
		int ret = inflater.end(this);
		inflater = null;
		return ret;
	}

	public int initDeflate(int level, boolean nowrap) {
		return initDeflateWindow(level, 15, nowrap);
	}

	/**
	 * nowrap negates the bit count, the same way initInflateWindow does for the inflater.
	 */
	public int initDeflateWindow(int level, int bits, boolean nowrap) {
		deflater = new Deflate();
		return deflater.init(this, level, nowrap ? -bits : bits);
	}

	public int deflate(int f) {
		if (deflater == null)
			return -2;
		return deflater.deflate(this, f);
	}

	/**
	 * Drops deflater after ending it, so later deflate or endDeflate calls return -2.
	 */
	public int endDeflate() {
		if (deflater == null)
			return -2;
		int ret = deflater.end();
		deflater = null;
		return ret;
	}

	/**
	 * Copies as many pending bytes as outputBuffer has room for. With 10 pending and 4 free, 4 are
	 * copied and 6 stay pending.
	 */
	public void flushPending() {
		int len = deflater.pending;

		if (len > outputAvail)
			len = outputAvail;
		if (len == 0)
			return;

		// This check only prints the sizes; the copy below still runs and throws if the bounds are
		// bad.
		if (deflater.pendingBuf.length <= deflater.pendingOut
				|| outputBuffer.length <= outputPos
				|| (deflater.pendingBuf.length < (deflater.pendingOut + len))
				|| (outputBuffer.length < (outputPos + len))) {
			System.out.println(deflater.pendingBuf.length + ", "
					+ deflater.pendingOut + ", " + outputBuffer.length + ", "
					+ outputPos + ", " + len);
			System.out.println("avail_out=" + outputAvail);
		}

		System.arraycopy(deflater.pendingBuf, deflater.pendingOut, outputBuffer,
				outputPos, len);

		outputPos += len;
		deflater.pendingOut += len;
		totalOut += len;
		outputAvail -= len;
		deflater.pending -= len;
		// Once everything pending has been copied, the read position goes back to the start of
		// pendingBuf.
		if (deflater.pending == 0) {
			deflater.pendingOut = 0;
		}
	}

	/**
	 * Moves at most size bytes from the input into buf and returns how many moved, or 0 if there
	 * is no input.
	 */
	public int read(byte[] buf, int start, int size) {
		int len = inputAvail;

		if (len > size)
			len = size;
		if (len == 0)
			return 0;

		inputAvail -= len;

		// The Adler checksum is only updated when the stream carries a header.
		if (deflater.noHeader == 0) {
			adler = checksum.update(adler, inputBuffer, inputPos, len);
		}
		System.arraycopy(inputBuffer, inputPos, buf, start, len);
		inputPos += len;
		totalIn += len;
		return len;
	}

	/**
	 * Clears the buffers and the checksum, so this object cannot be used for input or output
	 * afterwards.
	 */
	public void release() {
		inputBuffer = null;
		outputBuffer = null;
		msg = null;
		checksum = null;
	}

	/**
	 * Hands the buffers and positions to a jzlib stream before it runs.
	 */
	void copyTo(com.jcraft.jzlib.ZStream s) {
		s.next_in = inputBuffer;
		s.next_in_index = inputPos;
		s.avail_in = inputAvail;
		s.next_out = outputBuffer;
		s.next_out_index = outputPos;
		s.avail_out = outputAvail;
	}

	/**
	 * Takes back the positions, totals, checksum and message after a jzlib stream ran.
	 */
	void copyFrom(com.jcraft.jzlib.ZStream s) {
		totalIn += s.next_in_index - inputPos;
		inputPos = s.next_in_index;
		inputAvail = s.avail_in;
		totalOut += s.next_out_index - outputPos;
		outputPos = s.next_out_index;
		outputAvail = s.avail_out;
		adler = s.getAdler();
		msg = s.msg;
	}

}
