/*
 * Holds one contact (record id, name, phone numbers, email and date) and turns it into a byte
 * record and back. serialize writes the id, the date in milliseconds, the name, the email, a count
 * byte and then each number. deserialize reads the same fields in the same order. The static
 * comparator depends on that layout: it reads the name straight out of the raw record bytes, so
 * stored records can be sorted by name without being deserialized.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordComparator;

public class ContactRecord 
{
    private int id = -1;
    private String name;
    private String[] phoneNumbers;
    private String email;
    private Date date;
    private static final Logger log = Logger.getInstance();
    
    /**
     * Orders records by String.compareTo on their names, which compares char values and is
     * case-sensitive: "Bob" precedes "alice" because 'B' (66) is below 'a' (97).
     */
    public static final RecordComparator comparator = new RecordComparator() {
        public int compare(byte[] rec1, byte[] rec2)
        {
          // A missing record is treated as equal, so it keeps its place relative to the other
          // records.
          if (rec1 == null || rec2 == null) { return RecordComparator.EQUIVALENT; }

          try
        {
              // The name's length is two bytes, high first: 0x01 0x05 is 261.
              int len1 = ((rec1[12] & 0x000000FF) << 8) + (rec1[13] & 0x000000FF); 
            int len2 = ((rec2[12] & 0x000000FF) << 8) + (rec2[13] & 0x000000FF);

            // Offset 12 is the 4-byte id plus the 8-byte date that serialize writes first.
            // writeUTF puts the name's two-byte length at 12 and 13, so the name bytes start at
            // 14.
            int r = new String(rec1, 14, len1, "UTF-8").compareTo(new String(rec2, 14, len2, "UTF-8"));
            if (r == 0) { return RecordComparator.EQUIVALENT; }
            return ((r < 0)?RecordComparator.PRECEDES:RecordComparator.FOLLOWS);
        }
        catch (Exception e) 
        {  
            // A record too short for its stated name length, or one that fails to decode, ends up
            // here and compares as equal.
            Logger.getInstance().error(e);  
            return RecordComparator.EQUIVALENT;
          }
        }
  };

    public ContactRecord(int id, String name, String[] phoneNumbers, String email, Date date) {
        this.id = id;
        this.name = name;
        this.phoneNumbers = phoneNumbers;
        this.email = email;
        this.date = date;
    }
    
    public String getName() {
        return name;
    }
    
    public String[] getUniquePhoneNumbers() {
        // A Hashtable removes duplicates and empty numbers, so the order of the result is not
        // defined. Fails if phoneNumbers is null.
        Hashtable ht = new Hashtable(phoneNumbers.length);
        for(int i=0;i<phoneNumbers.length;i++) {
            if(phoneNumbers[i].length() != 0) {
                ht.put(phoneNumbers[i],phoneNumbers[i]);
            }
        }
        
        // The array is sized to the number of distinct non-empty numbers, so the enumeration below
        // fills it exactly.
        String[] uniquePhoneNumbers = new String[ht.size()];

        int i = 0;
        for(Enumeration e = ht.elements();e.hasMoreElements();) {
            uniquePhoneNumbers[i++] = (String)e.nextElement();
        }
        
        return uniquePhoneNumbers;
    }
    
    public int getId() {
        return id;
    }
    
    public String getEmail() {
        return email;
    }
    
    public Date getDate() {
        return date;
    }
    
    public static ContactRecord deserialize(DataInputStream dis) throws IOException {
        int id = dis.readInt();
        // The long is milliseconds since the epoch, as written by serialize.
        Date date = new Date(dis.readLong());
        String name = dis.readUTF();
        String email = dis.readUTF();
        String[] phoneNumbers = null;
        
        try {
            // The number count is one unsigned byte. At end of stream read returns -1 and the array
            // creation throws; a truncated number list throws EOFException, leaves the array partly filled
            // and logs a warning.
            phoneNumbers = new String[dis.read()];
            for(int i=0;i<phoneNumbers.length;i++) {
                phoneNumbers[i] = dis.readUTF(); 
            }
        } catch(EOFException eof) {
            log.warning("While deserializing: " +eof);
        }
        // After a truncated number list the contact is still built, and the numbers that were not
        // read stay null in the array.
        return new ContactRecord(id, name, phoneNumbers, email, date);
    }
    
    public byte[] serialize() throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        
        dos.writeInt(id);
        // The date is checked only after the id is written. The partly filled buffer is dropped
        // when this throws.
        if(date == null) {
            throw new IllegalStateException("Date must not be null when serializing contact");
        }
        dos.writeLong(date.getTime());
        // writeUTF writes a two-byte length and then the bytes. For the name "Ann" that is 0x00
        // 0x03 followed by three bytes, so the comparator reads a length of 3 at offset 12.
        dos.writeUTF(name);
        dos.writeUTF(email);
        // Only the low byte of the count is written, so 256 or more numbers cannot be read back.
        dos.writeByte(phoneNumbers.length);
        for(int i=0;i<phoneNumbers.length;i++) {
            dos.writeUTF(phoneNumbers[i]);
        }
        return baos.toByteArray();
    }
    
    public String toString() {
        // The name is required here. Fields are joined with ':', so name "Ann", numbers {"1","2"}
        // and email "a@b" give "Ann:1:2:a@b".
        StringBuffer sb = new StringBuffer(name);
        if(phoneNumbers!=null) {
            for(int i=0;i<phoneNumbers.length;i++) {
                sb.append(":").append(phoneNumbers[i]);
            }
        }
        if(email!=null) {
            sb.append(":").append(email);
        }
        return sb.toString();
    }
}
