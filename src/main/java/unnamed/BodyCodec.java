/*
 * Converts packet payloads. decode first decrypts with AES when the packet names aes-cbc, then
 * decompresses when it names zlib. encode runs the same steps in reverse order, compressing before
 * encrypting, so decode undoes encode step by step. Any other mode leaves the bytes untouched.
 */
package unnamed;

/**
 * Applies encoding and encryption to packet payload
 */
public class BodyCodec {
    private ZlibCodec compressor;
    private AesCipher cipher;
    private Logger log = Logger.getInstance();
    public BodyCodec(byte[] rawKey) {
        compressor = new ZlibCodec();
        cipher = new AesCipher(rawKey);
    }
    public byte[] decode(Packet packet) throws EmailException {
        byte[] content = packet.getPayload();
        if (packet.isEncrypted() && packet.getEncryptionMode().equals("aes-cbc")) {
            content = cipher.decrypt(content);
        }
        if (packet.isCompressed() && packet.getCompressionMode().equals("zlib")) {
            content = compressor.decompress(content);
        }
        return content;
    }
    public void encode(Packet packet, byte[] content) throws EmailException {
        if (packet.isCompressed() && packet.getCompressionMode().equals("zlib")) {
            content = compressor.compress(content);
        }
        if (packet.isEncrypted() && packet.getEncryptionMode().equals("aes-cbc")) {
            content = cipher.encrypt(content);
        }
        packet.setPayload(content);
    }
}
