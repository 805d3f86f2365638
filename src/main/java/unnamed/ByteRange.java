/*
 * Declares access to a span of bytes through its array, offset and size.
 */
package unnamed;

public interface ByteRange
{
	int size();
	byte[] getBytes();
	int getOffset();
}
