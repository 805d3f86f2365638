package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One provisioning property on the wire: a key string and a value, both length-prefixed byte
 * strings. Text values are zero-terminated like every ByteString made from a String; a value
 * such as RelayServerKey carries raw bytes.
 */
public class PecProperty implements KeyValueSource {
    private final ByteString key;
    private final ByteString value;

    public PecProperty(String key, String value) {
        this.key = new ByteString(key);
        this.value = new ByteString(value);
    }

    public PecProperty(String key, byte[] value) {
        this.key = new ByteString(key);
        this.value = new ByteString(value);
    }

    /**
     * Reads the key and then the value, the order writeTo writes them, so the two must change
     * together.
     */
    public PecProperty(DataInputStream dis) throws IOException {
        key = new ByteString(dis);
        value = new ByteString(dis);
    }

    public void writeTo(DataOutputStream dos) throws IOException {
        key.writeTo(dos);
        value.writeTo(dos);
    }

    public String getKey() {
        return key.toString();
    }

    public String getValue() {
        return value.toString();
    }

    /**
     * Raw values such as RelayServerKey are read here, because this accessor does not go through
     * toString.
     */
    public byte[] getValueBytes() {
        return value.getBytes();
    }

    public String toString() {
        return getKey() + "=" + getValue();
    }
}
