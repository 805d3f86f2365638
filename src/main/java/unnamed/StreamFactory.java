package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Picks the stream connection for content: a file, bytes held in memory, or, for content not
 * fully loaded, one with no endpoint. Also gives the streams handed out when access is denied.
 */
public class StreamFactory {

	/**
	 * Bytes fully loaded are read from memory; otherwise nothing can be read yet.
	 */
	public static StreamConnection create(ByteString content, boolean allLoaded) {
		if (allLoaded) {
			// Content is only used when allLoaded is true, so it may be null when allLoaded is
			// false.
			return new ByteArrayContent(content.getBytes());
		}
		return new LazyStreams();
	}

	/** A connection to the file at this URL, opened in the given Connector mode. */
	public static StreamConnection openFile(String url, int mode) {
		return new FileStream(url, mode);
	}

	/**
	 * An input stream whose reads fail with the localized text of the key.
	 */
	public static InputStream deniedInput(final String messageKey) {
		return new InputStream() {
			public int read() throws IOException {
				// The key is looked up when a read is made, not when the stream is created. A read
				// of zero bytes into an array returns 0 without reaching here.
				throw new IOException(LocalizedStrings.getString(messageKey));
			}
		};
	}

	/**
	 * An output stream whose writes fail.
	 */
	public static OutputStream deniedOutput() {
		return new OutputStream() {
			public void write(int b) throws IOException {
				// A write of a zero-length array does not call this method, so it does not fail.
				throw new IOException("Writing not allowed");
			}
		};
	}
}
