package unnamed;

/**
 * One part of a message: accepted types, name, width and offset, and how to turn it into a packet.
 */
public interface MessagePart extends StreamSource {

    boolean accepts(int type);

    String getDescription();

    String getName();

    int getType();

    int getWidth();

    int getOffset();

    Email toPacket() throws AppException;
}
