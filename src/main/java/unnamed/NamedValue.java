/*
 * Holds one fixed string and returns it as its toString text.
 */
package unnamed;

public class NamedValue {
  final private String value;
  
  public NamedValue(String value) {
    this.value = value;
  }
  
  public String toString() {
    return value;
  }
}
