/*
 * Holds a byte array in memory as a StreamConnection. Each openInputStream call wraps the array in
 * a new ByteArrayInputStream and keeps it, so close and reset act on the latest stream. Writing
 * throws IllegalStateException, and isOpen always reports true.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ByteArrayContent implements StreamConnection
{
	private byte[] data;
	private ByteArrayInputStream stream = null;

	public ByteArrayContent(byte[] data)
	{
		this.data = data;
	}

	public InputStream openInputStream()
	{
		stream = new ByteArrayInputStream(data);
		return stream;
	}

	public OutputStream openOutputStream()
	{
		throw new IllegalStateException("Unsupported method: getOutputStream()");
	}

	public boolean writeBlock(byte[] data, long offset)
	{
		throw new IllegalStateException("Unsupported method: void write(byte[] data, long offset)");
	}

	/**
	 * Closes the current stream, if there is one.
	 */
	public void close()
	{
		if(stream != null)
		{
			try {stream.close();}catch(IOException e){}
		}
	}

	public void reset()
	{
		// Moves the latest stream back to its mark, which is the start of the array unless mark
		// was called.
		if(stream != null)
			stream.reset();
	}

	public void destroy()
	{
		data = null;
		stream = null;
	}

	/**
	 * The data length, or -1 after destroy.
	 */
	public int getSize()
	{
		return data == null ? -1 : data.length;
	}

	public boolean isOpen()
	{
		return true;
	}
}
