/*
 * Serialises a packet as a must-flags byte, then a may-flags byte that must be zero, an optional
 * encryption mode string, an optional compression mode string, the AepContentType header, and
 * finally the raw payload. write and read mirror each other: bit 0 of the must flags marks the
 * encryption string and bit 1 marks the compression string. Each string appears on the wire only
 * when its mode is set. The mode setters just record a name; nothing here encrypts or compresses
 * the payload. readBytes and toBytes wrap read and write over byte arrays.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/*
 * A packet with optional encryption and compression modes, a header and a payload.
 */
public class Packet
{   
    /**
     * Indexes 0 to 6 are type names; the last entry is a prefix that typeName puts before any
     * value outside that range.
     */
    private static final String[] TYPE_NAMES = { "Ignore", "PEC", "PCP", "Provisioning", "Auth", "CSP", "Gal Search", "Invalid: " };
    private AepContentType header;
    public byte[] payload;

    private String encryptionMode = null;
    private String compressionMode = null;
    private Logger log = Logger.getInstance();
    
    public Packet(AepContentType header)
    {
        this.header =  header;
    }
    
    public Packet()
    {
    }

    public boolean isEncrypted()
    {
        return encryptionMode != null;
    }

    public void setEncrypted(boolean enc)
    {
        if (enc)
        {
            // Only the mode name is recorded; isEncrypted is simply whether a mode name is set.
            encryptionMode = "aes-cbc"; // only supported method for encryption
        }
        else
        {
            encryptionMode = null;
        }
    }

    public boolean isCompressed()
    {
        return compressionMode != null;
    }

    public void setCompressed(boolean compress)
    {
        if (compress)
        {
            compressionMode = "zlib"; // only supported method for compression
        }
        else
        {
            compressionMode = null;
        }
    }

    /**
     * Both mode getters throw EmailException instead of returning null when the mode is off.
     */
    public String getEncryptionMode() throws EmailException
    {
        if (isEncrypted())
        {
            return encryptionMode;
        }
        else
            throw new EmailException("Encryption is not enabled in this packet");
    }

    public String getCompressionMode() throws EmailException
    {
        if (isCompressed())
        {
            return compressionMode;
        }
        else
            throw new EmailException("Compression is not enabled in this packet");
    }

    public byte[] getPayload()
    {
        return payload;
    }
    
    public AepContentType getHeader()
    {
        return header;
    }

    public void setPayload(byte[] newPayload)
    {
        payload = newPayload;
    }

    public void read(final InputStream bis) throws IOException, EmailException
    {
        DataInputStream dis = new DataInputStream(bis);

        // Read control information
        final byte mustFlags = dis.readByte();
        final byte mayFlags = dis.readByte();
        // Only bit 0 (encryption) and bit 1 (compression) are allowed.
        if ((mustFlags & 0xff) > 3)
            throw new EmailException (
            "I don't support must flags with bits 2-7 set! " + mustFlags);

        // write always emits zero here, so packets written by this class pass this check.
        if (mayFlags != 0)
            throw new EmailException ("I don't support non-zero may flags: " + mayFlags);

        // Encryption mode is present
        if ((mustFlags & 1) == 1)
            encryptionMode = readString(dis);

        // Compression mode is present
        if ((mustFlags & 2) == 2)
            compressionMode = readString(dis);

        // The header reads its own bytes from the same stream, leaving the stream positioned at
        // the payload.
        header = new AepContentType(dis);
        
        // Payload is the rest of the stream
        payload = new byte[bis.available()];
        // The payload size comes from bis.available(). For the ByteArrayInputStream that readBytes
        // builds, this is exactly the unread remainder. DataInputStream adds no buffering, so dis
        // and bis agree on position.
        dis.readFully(payload);
    }

    public void write(final OutputStream os) throws IOException
    {
        DataOutputStream dos = new DataOutputStream(os);

        // Write control information
        byte mustFlags = 0;
        if (isEncrypted())
            mustFlags |= 1;
        if (isCompressed())
            mustFlags |= 2;

        dos.writeByte(mustFlags);
        dos.writeByte(0); // may flags
        // writeString writes nothing for null, so each mode string is present only when its flag
        // bit was set above, which is what read expects.
        writeString(encryptionMode, dos);
        writeString(compressionMode, dos);
        header.write(dos);
        dos.write(payload);
        
    }
    
    public void readBytes(final byte[] message) throws IOException, EmailException
    {
        read(new ByteArrayInputStream(message));
    }

    public byte[] toBytes() throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
       write(out);
        return out.toByteArray();
    }

    private void writeString(final String str, final DataOutputStream dos)
            throws IOException
    {
        if (str != null)
        {
            // Each string is written as one length byte followed by the bytes in the platform
            // default charset; readString decodes with the same default.
            byte[] strBytes = str.getBytes();
            dos.writeByte(strBytes.length);
            dos.write(strBytes, 0, strBytes.length);
        }
    }

    public String readString(final DataInputStream dis) throws IOException
    {
        byte len = dis.readByte();
        byte[] strBytes = new byte[len];
        // A single read that returns fewer than len bytes is reported as EOFException rather than
        // retried.
        if ((len != 0)
                && (dis .read(strBytes) < len))
            throw new EOFException();

        return new String(strBytes);
    }
    
    public static String typeName(int t)
    {
        // For example, typeName(3) gives "Provisioning" and typeName(9) gives "Invalid: 9".
        return t >= 0 && t <= 6 ? TYPE_NAMES[t] : new StringBuffer(TYPE_NAMES[7]).append(t).toString();
    }
    
}
