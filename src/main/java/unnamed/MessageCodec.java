/*
 * Converts typed handles to packet bytes and back. Encoding serializes the body with the handle's
 * own codec, marks a packet with the body's content type and the two flags, and hands the packet
 * and bytes to a BodyCodec built from the key. Decoding reads the packet, lets that BodyCodec
 * recover the body bytes, and decodes them with the codec named by the packet header.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public class MessageCodec implements Codec {

    private BodyCodec transformer;
    /**
     * Fixed per instance; both encode paths copy encrypted onto the packet, but only encode copies
     * compressed.
     */
    private final boolean compressed;
    private final boolean encrypted;
    private Logger log = Logger.getInstance();

	private MessageCodec(boolean compressed, boolean encrypted, byte[] key) {
        this.compressed = compressed;
        this.encrypted = encrypted;
        this.transformer = new BodyCodec(key);
	}

	public static synchronized MessageCodec create(boolean compressed, boolean encrypted, byte[] key) {
	    return new MessageCodec(compressed, encrypted, key);
	}
	
	/**
	 * Serializes the body with its own codec, then wraps it in a packet that carries the
	 * compressed and encrypted flags.
	 */
	public byte[] encode(TypedHandle data) throws IOException, EmailException {
		Codec body = data.getCodec();
		byte[] encoded = body.encode(data);
        
		Packet packet = new Packet(body.getContentType());
        packet.setCompressed(compressed);
        packet.setEncrypted(encrypted);
        
        transformer.encode(packet, encoded);
		byte[] bytes = packet.toBytes();
		return bytes;
	}

	
	/**
	 * Works like encode but writes the packet to the stream, and always marks it uncompressed
	 * whatever compressed was set to.
	 */
	public void encodeTo(TypedHandle data, OutputStream stream) throws IOException, EmailException {
		Codec body = data.getCodec();
		byte[] encoded = body.encode(data);
        
		Packet packet = new Packet(body.getContentType());
        packet.setCompressed(false);
        packet.setEncrypted(encrypted);
        
        transformer.encode(packet, encoded);
        
		packet.write(stream);
		
	}
	
	
	/**
	 * Decodes like decode, and for an EmailMessage also returns a slice of the decoded bytes that
	 * holds the content.
	 */
	public DecodeResult decodeEnvelope(byte[] bytes) throws IOException,
            EmailException {
	    int bodyOff;
        Packet packet = new Packet(); 
        packet.readBytes(bytes);
        log.finest("Type: " + packet.getHeader());
        TypedHandle handle;
        
        byte[] transformedBuf;
        transformedBuf = transformer.decode(packet);
        
        Codec handler = packet.getHeader().getCodec();
        handle = handler.decode(transformedBuf);
        
        
        ByteSlice contentSlice = null;
        
        if (handle instanceof EmailMessage) {
            // The offset is 1 + 4 + 4 plus the message's computed size minus the content's
            // serialized length; e.g. size 100 and content 60 give 49, so the slice runs from byte
            // 49 to the end.
            bodyOff = 1 + "PECm".length() + 4 + ((EmailMessage)handle).computeSize() - ((EmailMessage)handle).getContent().serializedLength();
            contentSlice = new ByteSlice(transformedBuf, bodyOff, transformedBuf.length - bodyOff);
        }
        
        
        return new DecodeResult(handle, contentSlice);
    }

	public TypedHandle decode(byte[] bytes) throws IOException, EmailException {
		Packet packet = new Packet(); 
	    packet.readBytes(bytes);
		byte[] transformedBuf = transformer.decode(packet);
		
		log.finest("Type: " + packet.getHeader());

        Codec handler = packet.getHeader().getCodec();
		return handler.decode(transformedBuf);
	}
	
	/**
	 * This codec has no content type of its own; each body codec supplies its own.
	 */
	public AepContentType getContentType() {
		throw new IllegalArgumentException("No use for this here then");
	}
}
