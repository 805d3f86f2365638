package unnamed;

import java.io.IOException;

/**
 * Maps between raw bytes and a TypedHandle; getContentType names the content type this codec
 * handles.
 */
public interface Codec {
    /**
     * Converts an array of bytes to its
     *  representative handle (java structure).
     */
    TypedHandle decode(byte[] bits) throws IOException, EmailException;

    /**
     * Converts the specified handle to
     *  a byte array.
     */
    byte[] encode(TypedHandle handle) throws IOException, EmailException;
    /**
     * Returns the content type of this codec.
     */
    AepContentType getContentType();
}
