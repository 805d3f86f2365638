package unnamed;

/**
 * Byte data exposed as an array, an offset into it and a length.
 */
public interface ByteSource2
{
	int size();
	byte[] getBytes();
	int getOffset();
}
