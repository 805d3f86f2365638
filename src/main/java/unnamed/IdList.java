/*
 * Holds a list of int ids that streams as an int count followed by that many ints, read by
 * readFrom and written back in the same layout by writeTo. An array passed to the constructor is
 * kept rather than copied, and a null array gives an empty list.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class IdList {
    // fields.
    private int[] ids;
    private int count;

    
    // constructors.

    public IdList(DataInputStream from) throws IOException {
        readFrom(from);
    }

    public IdList(int []idList){
        setIds(idList);
    }

    private void setIds(int []idList) {
        if(idList != null){
            ids    = idList;
            count = idList.length;
        } else {
            count = 0;
            ids = null;
        }
    }

    // serialization interface

    public void readFrom(DataInputStream from) throws IOException {
        int size = from.readInt();
        if(size < 0)
            throw new IOException("Invalid id count: " + size);
        // Storage starts at no more than 1024 ints and grows only as ids arrive. For size 3000 it
        // goes 1024, then 2048 because 3000 - 1024 > 1024, then 3000, so it ends at exactly size.
        int[] read = new int[Math.min(size, 1024)];
        for(int i = 0; i < size; i++){
            if(i == read.length){
                int grownSize = size - read.length > read.length ? read.length * 2 : size;
                int[] grown = new int[grownSize];
                System.arraycopy(read, 0, grown, 0, i);
                read = grown;
            }
            read[i] = from.readInt();
        }
        ids = read;
        count = size;

    }

    public void writeTo(DataOutputStream to) throws IOException {
        // Writes count ids, so the list read back by readFrom has the same length and order.
        to.writeInt(count);
        for(int i = 0; i < count; i++)
            to.writeInt(ids[i]);

    }

    public String toString() {
        StringBuffer buffy = new StringBuffer();
        buffy.append("[PecIDList]");
        for(int i = 0; i < count; i++){
            buffy.append('\n');
            buffy.append(i);
            buffy.append(") ");
            buffy.append(ids[i]);
        }
        return buffy.toString();
    }
}
