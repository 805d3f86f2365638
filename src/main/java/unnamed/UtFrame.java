package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A UT frame, the unit the socket transport sends and receives; both ends of the link use this
 * class, so its layout is defined here only. Big-endian, in this order:
 * <pre>
 * byte    version      UT version (5 or 7)
 * byte    opcode       ProtocolNames.opcodeNames index (0 DATA ... 12 AUTH_FAIL)
 * byte    content id   ProtocolNames.utContentNames index of the payload (0 on UT 5)
 * int     limit        the validity id the sender was created with
 * UTF     user         modified UTF-8 with a two-byte length, as DataOutputStream.writeUTF
 * UTF     host
 * UTF     path
 * int     payload length
 * byte[]  payload
 * </pre>
 * An absent user, host or path is sent as the empty string.
 */
public class UtFrame {
    private byte version;
    private byte opcode;
    private byte contentId;
    private int limit;
    private String user;
    private String host;
    private String path;
    private byte[] payload;

    public UtFrame(byte version) {
        this.version = version;
        // Every part starts empty, so a frame written with no setters called is still complete.
        reapplyDefaults();
    }

    /**
     * Reads exactly one frame; a stream that ends inside it throws EOFException.
     */
    public UtFrame(InputStream in) throws IOException {
        // The wrapper is not closed, so in stays open for the next frame.
        DataInputStream dis = new DataInputStream(in);
        version = dis.readByte();
        opcode = dis.readByte();
        contentId = dis.readByte();
        limit = dis.readInt();
        user = dis.readUTF();
        host = dis.readUTF();
        path = dis.readUTF();
        int length = dis.readInt();
        // Without this check, new byte[length] would throw NegativeArraySizeException instead of
        // an IOException.
        if (length < 0) {
            throw new IOException("Invalid UT payload length: " + length);
        }
        payload = new byte[length];
        dis.readFully(payload);
    }

    /**
     * Writes the frame in one piece and flushes.
     */
    public void write(OutputStream out) throws IOException {
        // This must come first, because the setters accept null and writeUTF(null) throws
        // NullPointerException.
        reapplyDefaults();
        // The frame is built in memory so that it reaches out in a single write. The fixed fields
        // take 17 bytes plus the three strings, and the buffer grows past 32 as needed.
        ByteArrayOutputStream buf = new ByteArrayOutputStream(payload.length + 32);
        DataOutputStream dos = new DataOutputStream(buf);
        dos.writeByte(version);
        dos.writeByte(opcode);
        dos.writeByte(contentId);
        dos.writeInt(limit);
        // writeUTF throws UTFDataFormatException when a string's encoded form exceeds 65535 bytes.
        dos.writeUTF(user);
        dos.writeUTF(host);
        dos.writeUTF(path);
        dos.writeInt(payload.length);
        dos.write(payload);
        out.write(buf.toByteArray());
        out.flush();
    }

    /**
     * Puts the empty value into every part that is still null.
     */
    public void reapplyDefaults() {
        if (user == null) {
            user = "";
        }
        if (host == null) {
            host = "";
        }
        if (path == null) {
            path = "";
        }
        if (payload == null) {
            payload = new byte[0];
        }
    }

    public byte getVersion() {
        return version;
    }

    public byte getType() {
        return opcode;
    }

    public void setOpcode(byte opcode) {
        this.opcode = opcode;
    }

    public String getTypeName() {
        // Negative opcodes, and those past the end of the table, print as UNKNOWN with the raw
        // value.
        return opcode >= 0 && opcode < ProtocolNames.opcodeNames.length
                ? ProtocolNames.opcodeNames[opcode] : "UNKNOWN (" + opcode + ')';
    }

    public void setContentId(byte contentId) {
        this.contentId = contentId;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public String getUserName() {
        return user;
    }

    public void setUserName(String user) {
        this.user = user;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public byte[] getPayload() {
        return payload;
    }

    /**
     * getPayload, getData and getBody all return the same array, not a copy.
     */
    public byte[] getData() {
        return payload;
    }

    public byte[] getBody() {
        return payload;
    }

    public void setData(byte[] data) {
        // Stores the array itself. Null is accepted and is replaced by an empty array on the next
        // write or reapplyDefaults.
        payload = data;
    }

    public int getPayloadLength() {
        // Checks for null because setData may have stored null since the last reapplyDefaults.
        return payload == null ? 0 : payload.length;
    }

    public String toString() {
        return new StringBuffer().append("UT").append(version).append(' ').append(getTypeName())
                .append(" content ").append(contentId).append(" limit ").append(limit)
                .append(" user '").append(user).append("' host '").append(host)
                .append("' payload ").append(getPayloadLength()).append(" bytes").toString();
    }
}
