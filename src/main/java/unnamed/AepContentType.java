/*
 * Wraps a one-byte content type code, with a fixed instance for each known value 0 to 6, read from
 * and written to data streams as a single byte and mapped to a printable name and to a codec.
 * Instances built from a stream accept whatever byte arrives, so for codes outside 0 to 6 the name
 * falls back to UNKNOWN and getCodec throws IllegalStateException. Equality compares only the
 * code, so a parsed instance equals the matching constant.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Java doesn't have enumerated types so I have to fake them.
 */
public class AepContentType{

    /**
     * Set within 0 to 6 by the private constructor, or to any byte by read, including negatives
     * since readByte is signed.
     */
    private byte code;

    /**
     * Fixed instances for codes 0 to 6; getTypeName and getCodec switch on these same
     * numbers.
     */
    public static final AepContentType ignore  = new AepContentType((byte) 0);
    public static final AepContentType pec     = new AepContentType((byte) 1);
    public static final AepContentType pcp     = new AepContentType((byte) 2);
    public static final AepContentType provisioning = new AepContentType((byte) 3);
    public static final AepContentType auth    = new AepContentType((byte) 4);
    public static final AepContentType csp     = new AepContentType((byte) 5);
    public static final AepContentType galSearch = new AepContentType((byte) 6);
    /**
     * Private so that instances with arbitrary codes can't be created externally.
     */
    private AepContentType(byte code) {
        // Rejects codes outside 0 to 6 inclusive; only the constants above call this constructor.
        if(code < 0 || code > 6) throw new IllegalArgumentException("Value out of range 0<x<6: "+code);
        this.code = code;
    }
    /**
     * Allows parsing from the wire.
     */
    public AepContentType(DataInputStream inputStream) throws IOException {
            // read overwrites code with exactly the next stream byte, unchecked; an exhausted
            // stream surfaces as the EOFException from readByte.
            read(inputStream);
    }

    public byte getCode() {
        return code;
    }

    public boolean equals(Object otherObject) {
        // instanceof is false for null, so equals(null) returns false rather than throwing.
        if(!(otherObject instanceof AepContentType)) return false;
        AepContentType aepType = (AepContentType) otherObject;
        return aepType.getCode() == getCode();
    }

    public String toString() {
        return getTypeName(code);
    }

    private String getTypeName(byte code) {
        switch(code) {
            case 0:
                return "AEP_CONTENT_IGNORE";
            case 1:
                return "AEP_CONTENT_PEC";
            case 2:
                return "AEP_CONTENT_PCP";
            case 3:
                return "AEP_CONTENT_PROVISIONING";
            case 4:
                return "AEP_CONTENT_AUTH";
            case 5:
                return "AEP_CONTENT_CSP";
            case 6:
                return "AEP_CONTENT_GAL_SEARCH";
            default:
                return "UNKNOWN";
        }
    }

    public void write(DataOutputStream outputStream) throws IOException {
        // writeByte emits the low eight bits, so a write followed by a read restores the same
        // code.
        outputStream.writeByte(code);
    }

    public void read(DataInputStream inputStream) throws IOException {
        this.code = inputStream.readByte();
    }

    public Codec getCodec() {

        // Only code 1 yields a codec; codes 0 and 2 to 6 throw IllegalArgumentException, and any
        // other byte taken from the wire reaches the default.
        switch(code) {
            case 0:
                throw new IllegalArgumentException("No test factory implemented");

            case 1:
                return MessageFactory.getInstance();
                
            case 2:
                throw new IllegalArgumentException("No PCP Messages");

            case 3:
                throw new IllegalArgumentException("No Provisioning Implemented");

            case 4:
                throw new IllegalArgumentException("No strong AUTH implemented");

            case 5:
                throw new IllegalArgumentException("No CSP implemented");

            case 6:
                throw new IllegalArgumentException("No GAL Search implemented");

            default:
                throw new IllegalStateException("I shouldn't be here?");

        }
    }
}
