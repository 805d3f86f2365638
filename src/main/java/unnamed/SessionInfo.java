package unnamed;

/**
 * Read access to the current session's stores, credentials and connection state.
 */
public interface SessionInfo {
  public Document getMailStore();
  public String getUsername()  throws AppException;
  public String getPassword() throws AppException;
  public MessagePart[] getFolders();
  public MessageStore getCalendar() throws AppException;
  public ByteSource2 getAccount() throws AppException;
  public boolean isConnected();
  public Viewable getSecurity();
}
