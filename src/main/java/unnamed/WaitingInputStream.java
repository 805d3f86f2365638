package unnamed;

import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * This class acts as a wrapper for the inputstream of a 
 * socket connection, and will wait for data or throw an InterruptedStreamException
 * if a connection times out.
 */
public class WaitingInputStream extends InputStream
{
	/**
	 * Queried for its timeout before each read.
	 */
	private final SocketClient connection;
	private final InputStream stream;

	/**
	 * Create a waiting input stream from a SocketClient and InputStream
	 */
	public WaitingInputStream (final SocketClient connection, final InputStream stream)
	{
		this.connection = connection;
		this.stream = stream;
	}

	public int available () throws java.io.IOException
	{
		return stream.available ();
	}

	public void close () throws java.io.IOException
	{
		stream.close ();
	}

	public void mark (final int readlimit)
	{
		stream.mark (readlimit);
	}

	public int read () throws java.io.IOException
	{
		// Every read variant waits for data first so it doesn't block past the timeout.
		awaitData ();
		return stream.read ();
	}

	public int read (final byte[] buffer) throws java.io.IOException
	{
		awaitData ();
		return stream.read (buffer);
	}

	public int read (final byte[] buffer, final int offset, final int length)
			throws java.io.IOException
	{
		awaitData ();
		return stream.read (buffer, offset, length);
	}

	public void reset () throws java.io.IOException
	{
		stream.reset ();
	}

	/**
	 * skip does not wait for data.
	 */
	public long skip (long n) throws java.io.IOException
	{
		return stream.skip (n);
	}


	/**
	 * Wait until data is available or the connection's timeout has elapsed.
	 */
	private void awaitData () throws java.io.IOException
	{
		// If we don't have a read timeout, there is nothing to wait for - just try
		// to read
		if (connection.getTimeout () <= 0)
			return;

		// The timeout is reread each loop, so a change takes effect while waiting.
		long start, now;
		start = now = System.currentTimeMillis ();

		// Wait for timeout for any data
		while (available () <= 0 && now - start < connection.getTimeout ())
		{
			try
			{
				// Polls every 100 ms; with a 1000 ms timeout that is about ten checks.
				Thread.sleep (100L);
			} catch (InterruptedException i)
			{
				// If we are interrupted while waiting for data, abort the IO
				throw new InterruptedIOException ();
			}
			now = System.currentTimeMillis ();
		}

		// Final check that there is data
		if (available () <= 0)
			throw new InterruptedStreamException ();
	}
}
