/*
 * Base for protocol messages identified by a type byte and an int version. writeTo writes the
 * header (type, the fixed MessageTypes.header bytes, version) and then the subclass body. readFrom
 * passes the stream straight to readBody without reading a header. Equality and hashing use only
 * type and version, so any other subclass fields are ignored when comparing.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class PecMessage implements MessageTypes, TypedHandle {

  public byte type;

  public int version;

  public PecMessage(byte type,int version) {
    this.type = type;
    this.version = version;
  }

  public int getVersion() {
      return version;
  }
  
  public byte getType()  {
    return type;
  }

  public boolean equals( Object o ) {
    boolean equals = false;
    if( o instanceof PecMessage ) {
      PecMessage message = (PecMessage)o;
      // Two messages are equal when both type and version match.
      equals =  version == message.version && type == message.type;
    }
    return equals;
  }

  /**
   * For example, version 2 and type 3 give 203. A negative type byte lowers the sum.
   */
  public int hashCode() {
    // Built from the type and version alone, as equals compares them.
    return version*100 + type;
  }

  public final void readFrom( DataInputStream dis ) throws IOException, EmailException {
    readBody( dis );
  }

  /**
   * final, so each message keeps this header-then-body order. Subclasses supply only writeBody.
   */
  public final void writeTo( DataOutputStream dos ) throws IOException {
    writeHeader( dos );
    writeBody( dos );
  }

  public void writeHeader( DataOutputStream dos ) throws IOException {
    // Header layout is the type byte, the fixed MessageTypes.header bytes, then the int version.
    dos.writeByte( type );
    dos.write( MessageTypes.header, 0, MessageTypes.header.length );
    dos.writeInt( version );
  }

  public abstract void readBody( DataInputStream dis ) throws IOException, EmailException;

  public abstract void writeBody( DataOutputStream dos ) throws IOException;
  
  public Codec getCodec() {
    return MessageFactory.getInstance();
  }
  
  public boolean flag = false;

  public String toString() {
    final String separator = "  ";
    final String prefix = "PecMessage: ";

    final StringBuffer buf = new StringBuffer( 1000 );
    buf.append( prefix );
    buf.append( separator );
    buf.append("type=").append( type );
    buf.append( separator );
    buf.append("version=").append( version );
    return buf.toString();
  }
}
