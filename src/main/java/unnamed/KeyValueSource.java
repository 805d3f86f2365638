package unnamed;

/**
 * An interface for key-value pairs that has natural 
 * String representations.
 *
 */
public interface KeyValueSource {
  /**
   * Key and value of the pair as strings.
   */
  public String getKey();
  public String getValue();
}
