package unnamed;

/**
 * One part of a message: whether it is stored, description, MIME type, size, text length and
 * e-mail id, and how to turn it into a packet.
 */
public interface MessagePart extends StreamSource {

    boolean isAvailable(int threshold);

    String getDescription();

    String getMimeType();

    int getSize();

    int getHeldSize();

    int getEmailId();

    Email toPacket() throws AppException;
}
