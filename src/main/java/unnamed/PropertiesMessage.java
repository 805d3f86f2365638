/*
 * Message whose body is one property list: readBody replaces the list from the stream, writeBody
 * writes it out, and the base class handles type and version.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class PropertiesMessage extends PecMessage {
  public PropertyList properties;
  
  /**
   * Leaves properties null, so writeBody and toString need a list set first or a readBody call.
   */
  public PropertiesMessage(byte type, int version) {
    this(type, version, null);
  }
  
  public PropertiesMessage(byte type, int version, PropertyList properties) {
    super(type, version);
    this.properties = properties;
  }
  
  public final void readBody(DataInputStream dis) throws IOException {
    properties = new PropertyList(dis);
  }
  public final void writeBody(DataOutputStream dos) throws IOException {
    properties.writeTo(dos);
  }
  
  public PropertyList getProperties() {
    return properties;
  }
  
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("[PecPropertiesMessage]\n");
    sb.append(properties.toString());
    return sb.toString();
  }
}
