package unnamed;

/**
 * Read access to one stored message: its header, text, attachment items and body part.
 */
public interface StoredMessage {
  public Header getHeader();
  public String getFullBodyText()  throws AppException;
  public String getBodyText() throws AppException;
  public MessagePart[] getAttachmentItems();
  public MessageStore toMessageStore() throws AppException;
  public ByteRange getSerializedEmail() throws AppException;
  public boolean isPartial();
  public MessageBody getBodyPart();
}
