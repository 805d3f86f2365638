/*
 * Carries a list of ByteString items as a message body: readBody reads a count and then that many
 * items, writeBody writes the count followed by each item, and toString shows the items in hex.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class MultiArrayMessage extends PecMessage {

	private ByteString[] items;
	/**
	 * Kept apart from items so a null array counts as zero and the loops never touch it.
	 */
	private int count;
	
	public MultiArrayMessage(byte type, int version) {
		this(type, version, null);
	}
	
	public MultiArrayMessage(byte type, int version, ByteString[] items) {
		super(type, version);
		this.items = items;
		this.count = (items == null ? 0 : items.length);
	}
	
	public void readBody(DataInputStream dis) throws IOException {
		count = dis.readInt();
		// A negative count is rejected before anything is allocated or read.
		if (count < 0) {
			throw new IOException("Invalid item count: " + count);
		}
		Vector read = new Vector();
		for(int i=0; i<count; i++) {
			read.addElement(new ByteString(dis));
		}
		// items is replaced only after all count items have been read into the Vector.
		items = new ByteString[count];
		read.copyInto(items);
	}

	public void writeBody(DataOutputStream dos) throws IOException {
		dos.writeInt(count);
		for(int i=0; i<count; i++) {
			items[i].writeTo(dos);
		}
	}
	
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("PecMultiArrayMessage: ");
		// count is 0 when items is null.
		for(int i=0; i<count; i++) {
			buf.append(HexUtil.toHex(items[i].getBytes()));
			buf.append(", ");
		}
		return buf.toString();
	}
	
	public ByteString[] getItems() {
		return items;
	}
}
