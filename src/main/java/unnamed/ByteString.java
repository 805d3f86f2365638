/*
 * Holds a byte sequence that streams as a four-byte int length followed by that many bytes. It can
 * be built from a stream, from a String (UTF-8, else ISO-8859-1, else empty, plus one trailing
 * zero byte), or from an array, which is kept rather than copied. The length field equals the
 * array length, or 0 when the array is null, so getSize, writeRaw, equals and hashCode agree.
 * writeTo hands off to FileStorage.serialize once setCustomWrite(true) has been called, and
 * otherwise writes the raw form.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class ByteString
{

    /**
     * The stream must be positioned at a length prefix; stream errors and a negative length
     * surface as IOException.
     */
    public ByteString(DataInputStream from)
        throws IOException
    {
        bytes = null;
        length = 0;
        customWrite = false;
        readFrom(from);
    }

    public ByteString(String string)
    {
        bytes = null;
        length = 0;
        customWrite = false;
        // A null string leaves a null array and length 0, while an empty string gives a one-byte
        // array holding only the zero byte.
        if(string != null)
        {
            byte encoded[] = null;
            try
            {
                encoded = string.getBytes("UTF-8");
            }
            catch(UnsupportedEncodingException e)
            {
                try
                {
                    encoded = string.getBytes("ISO-8859-1");
                }
                catch(UnsupportedEncodingException e2)
                {
                    encoded = new byte[0];
                }
            }
            // One extra zero byte is allocated, so "ab" becomes the three bytes a, b, 0;
            // decodePrefix never decodes that last byte.
            length = encoded.length + 1;
            bytes = new byte[length];
            System.arraycopy(encoded, 0, bytes, 0, encoded.length);
        } else
        {
            bytes = null;
            length = 0;
        }
    }

    public ByteString(byte bits[])
    {
        bytes = null;
        length = 0;
        customWrite = false;
        setBytes(bits);
    }

    public ByteString()
    {
        this((byte[])null);
    }

    public int getSize()
    {
        // Equals the byte count writeRaw produces, so it is 7 for the three-byte "ab" example.
        return 4 + length;
    }

    public void readFrom(DataInputStream from)
        throws IOException
    {
        length = from.readInt();
        if(length < 0)
            throw new IOException("Invalid length: " + length);
        if(length != 0)
        {
            // A zero length leaves a null array rather than an empty one, the same state as a
            // ByteString built from null.
            bytes = readBytes(from, length);
        } else
        {
            bytes = null;
        }
    }

    private static byte[] readBytes(DataInputStream from, int size)
        throws IOException
    {
        // Storage starts at no more than 8192 bytes and grows only as data arrives, ending at
        // exactly size bytes. For size 20000 it goes 8192, then 16384 because 20000 - 8192 > 8192,
        // then 20000.
        byte data[] = new byte[Math.min(size, 8192)];
        int filled = 0;
        while(filled < size)
        {
            if(filled == data.length)
            {
                int grownSize = size - data.length > data.length ? data.length * 2 : size;
                byte grown[] = new byte[grownSize];
                System.arraycopy(data, 0, grown, 0, filled);
                data = grown;
            }
            int n = from.read(data, filled, data.length - filled);
            // A negative read means the stream ended before size bytes arrived.
            if(n < 0)
                throw new EOFException();
            filled += n;
        }
        return data;
    }

    public void writeTo(DataOutputStream to)
        throws IOException
    {
        if(customWrite)
            FileStorage.serialize(this, to);
        else
            writeRaw(to);
    }

    public void writeRaw(DataOutputStream to)
        throws IOException
    {
        // Writes the prefix that readFrom expects, so the bytes survive a round trip; nothing
        // follows a zero prefix.
        to.writeInt(length);
        if(length != 0)
            to.write(bytes);
    }

    public byte[] getBytes()
    {
        // The internal array itself, so writes into it change this ByteString; null when empty.
        return bytes;
    }

    public int getDataLength()
    {
        return bytes == null ? 0 : bytes.length;
    }

    public int getLength()
    {
        return getDataLength();
    }

    private void setBytes(byte bits[])
    {
        if(bits != null)
        {
            bytes = bits;
            length = bits.length;
        } else
        {
            bytes = null;
            length = 0;
        }
    }

    public void setCustomWrite(boolean write)
    {
        customWrite = write;
    }

    public String toString()
    {
        return bytes != null ? decodePrefix(bytes.length) : "";
    }

    public String decodePrefix(int max)
    {
        if(bytes != null && bytes.length > 0)
        {
            if(max > bytes.length - 1)
                max = bytes.length - 1;
            try
            {
                // max is first clamped to bytes.length - 1, so decodePrefix(20) on a 10-byte array
                // decodes 9 bytes.
                return new String(bytes, 0, max, "UTF-8");
            }
            catch(Exception e)
            {
                try
                {
                    return new String(bytes, 0, max, "ISO-8859-1");
                }
                catch(UnsupportedEncodingException e2)
                {
                    return "";
                }
            }
        } else
        {
            return "";
        }
    }

    public boolean equals(Object object)
    {
        boolean equal = true;
        if(object instanceof ByteString)
        {
            ByteString other = (ByteString)object;
            equal = equal && length == other.length;
            // Both arrays null, or ArrayUtil.equals on the two arrays; any other object falls back
            // to Object.equals identity.
            equal = equal && (bytes == null ? other.bytes == null : ArrayUtil.equals(bytes, other.bytes));
        } else
        {
            equal = super.equals(object);
        }
        return equal;
    }

    public int hashCode()
    {
        // Uses only the length, so ByteStrings that are equal share a hash code.
        return length;
    }

    private int length;
    private byte bytes[];
    private boolean customWrite;
}
