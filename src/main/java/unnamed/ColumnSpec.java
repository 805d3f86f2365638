package unnamed;

/**
 * Describes one column: accepted types, name, width and offset, and how to turn it into a packet.
 */
public interface ColumnSpec extends Described {

    boolean accepts(int type);

    String getDescription();

    String getName();

    int getType();

    int getWidth();

    int getOffset();

    Email toPacket() throws AppException;
}
