package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Holds attachment content in memory; it cannot be written to.
 */
public class ByteArrayContent implements StreamConnection
{
	private byte[] data;
	private ByteArrayInputStream stream = null;

	public ByteArrayContent(byte[] data)
	{
		this.data = data;
	}

	/**
	 * Each call replaces the stored stream with a new one that starts at the beginning.
	 */
	public InputStream openInputStream()
	{
		stream = new ByteArrayInputStream(data);
		return stream;
	}

	public OutputStream openOutputStream()
	{
		throw new IllegalStateException("Unsupported method: getOutputStream()");
	}

	public boolean readBlock(byte[] data, long offset)
	{
		throw new IllegalStateException("Unsupported method: void write(byte[] data, long offset)");
	}

	/**
	 * Here open() closes the current stream rather than opening one.
	 */
	public void open()
	{
		if(stream != null)
		{
			try {stream.close();}catch(IOException e){}
		}
	}

	public void close2()
	{
		if(stream != null)
			stream.reset();
	}

	public void disconnect()
	{
		data = null;
		stream = null;
	}

	/**
	 * The data length, or -1 after disconnect.
	 */
	public int getMode()
	{
		return data == null ? -1 : data.length;
	}

	/**
	 * In-memory content can always be read.
	 */
	public boolean isOpen()
	{
		return true;
	}
}
