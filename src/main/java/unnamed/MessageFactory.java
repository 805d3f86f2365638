/*
 * Turns PEC message bytes into message objects and back. Decoding reads a one-byte type, the
 * four-byte mark PECm and an int version. It then picks the message class from the type and lets
 * that object read the rest of the same stream. Encoding asks the message to write itself into a
 * byte buffer and returns the bytes. The constructor is private, so the one shared instance is
 * reached through getInstance.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** generic encoder/decoder for PEC messages **/
public class MessageFactory implements Codec {
    private Logger log = Logger.getInstance();
    public static MessageFactory getInstance() {
        return instance;
    }
    private MessageFactory() {}
    /** {@inheritDoc} **/
    public final TypedHandle decode(byte[] plainBytes) throws IOException, EmailException {
        log.finest("Creating Pec Message from plainBytes, length " + plainBytes.length);
        DataInputStream dataIn = new DataInputStream(new ByteArrayInputStream(plainBytes));
        PecMessage message = readHeaderMessage(dataIn);
        if (message != null) {
            log.finest("Populating PEC message");
            // The body is read from the same stream, straight after the header bytes.
            message.readFrom(dataIn);
        }
        return message;
    }
    public final PecMessage readHeaderMessage(DataInputStream instream) throws IOException,
            MalformedDataException {
        // Type
        byte mType = 0;
        // Mark
        byte[] bs = new byte["PECm".length()];
        mType = instream.readByte();
        log.finest("Read PEC message type of " + mType);
        // At the end of the stream, read may fill fewer than four bytes; the leftover zero bytes
        // then make the mark check fail.
        instream.read(bs);
        // Decoded with the platform default charset.
        String mark = new String(bs);
        log.finest("Read PEC mark of " + mark);
        if (!"PECm".equals(mark)) {
            throw new MalformedDataException("PEC Mark Mismatch: Was expecting 'PECm', got '"
                    + mark);
        }
        // The version is passed on to the message, whose reading can depend on it.
        int mVersion = instream.readInt();
        log.finest("Read PEC version of " + mVersion);
        return createMessage(mType, mVersion);
    }
    /** {@inheritDoc} **/
    public final AepContentType getContentType() {
        return AepContentType.pec;
    }
    public PecMessage createMessage(byte mType, int mVersion) throws MalformedDataException {
        PecMessage msg = null;
        log.finest("Creating specific PecMessage object");
        // Several type codes share one class, and the object keeps the type byte to tell them
        // apart; type 3 and type 10 both give an EmailMessage.
        switch (mType) {
        case 1:
        case 3:
        case 10:
        case 11:
            log.finest("Creating PecEmailMessage");
            msg = new EmailMessage(mType, mVersion);
            break;
        case 2:
        case 4:
        case 6:
        case 12:
        case 28:
        case 35:
        case 38:
        case 46:
            log.finest("Creating PecModifyMessage");
            msg = new IntMessage(mType, mVersion);
            break;
        case 7:
        case 44:
        case 45:
        case 49:
            log.finest("Creating PecPropertiesMessage");
            msg = new PropertiesMessage(mType, mVersion);
            break;
        case 8:
        case 16:
        case 19:
        case 21:
        case 23:
        case 40:
        case 43:
            log.finest("Creating PecMessageSimple");
            msg = new EmptyPayloadRecord(mType, mVersion);
            break;
        case 9:
        case 39:
            log.finest("Creating PecSyncMessage");
            msg = new SyncMessage(mType, mVersion);
            break;
        case 15:
            log.finest("Creating PecEncryptionMessage");
            // This class is built from the version alone, without the type byte.
            msg = new EncryptionMessage(mVersion);
            break;
        case 20:
            log.finest("Creating PecArrayMessage");
            msg = new ArrayMessage(mType, mVersion);
            break;
        case 22:
        case 30:
        case 31:
        case 32:
        case 33:
        case 34:
        case 50:
            log.finest("Creating PecMultiArrayMessage");
            msg = new MultiArrayMessage(mType, mVersion);
            break;
        case 26:
            log.finest("Creating PecMoveMessage");
            msg = new MoveMessage(mType, mVersion);
            break;
        case 52:
            // Same class as the group above, without the log line.
            msg = new EmptyPayloadRecord(mType, mVersion);
            break;
        case 53:
            log.finest("Creating PecFragmentMessage");
            msg = new FragmentMessage(mType, mVersion);
            break;
        default:
            // Any type not listed is rejected before any body bytes are read.
            throw new MalformedDataException("PEC Type Not Supported! " +
                                             "I don't know how to deal with a version " + mVersion +
                                             " PecMessage of type " + mType);
        }
        return msg;
    }
    /** {@inheritDoc} **/
    public final byte[] encode(TypedHandle handle) throws IOException,
            EmailException {
        if (!(handle instanceof PecMessage)) {
            // Only PecMessage instances can be encoded; anything else throws
            // IllegalArgumentException rather than IOException.
            throw new IllegalArgumentException("Not a PecMessage " + handle);
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(buf);
        log.finest("Serializing message");
        ((PecMessage)handle).writeTo(dataOut);
        byte[] result = buf.toByteArray();
        log.finest("Done");
        return result;
    }
    /**
     * Created when the class loads, so getInstance never returns null.
     */
    private static MessageFactory instance = new MessageFactory();
}
