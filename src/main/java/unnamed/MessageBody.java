package unnamed;

/**
 * Marks the body of a message, as against its attachments; it has no members of its own.
 */
public interface MessageBody extends MessagePart {

}
