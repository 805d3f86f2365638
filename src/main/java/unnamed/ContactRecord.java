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
    private String[] tags;
    private String source;
    private Date date;
    private static final Logger log = Logger.getInstance();
    
    /**
     * Orders records by the UTF-8 name stored from offset 14; null or unreadable records count as
     * equal.
     */
    public static final RecordComparator comparator = new RecordComparator() {
        public int compare(byte[] rec1, byte[] rec2)
        {
          if (rec1 == null || rec2 == null) { return RecordComparator.EQUIVALENT; }

          try
        {
              // The name's length is two bytes, high first: 0x01 0x05 is 261.
              int len1 = ((rec1[12] & 0x000000FF) << 8) + (rec1[13] & 0x000000FF); 
            int len2 = ((rec2[12] & 0x000000FF) << 8) + (rec2[13] & 0x000000FF);

            int r = new String(rec1, 14, len1, "UTF-8").compareTo(new String(rec2, 14, len2, "UTF-8"));
            if (r == 0) { return RecordComparator.EQUIVALENT; }
            return ((r < 0)?RecordComparator.PRECEDES:RecordComparator.FOLLOWS);
        }
        catch (Exception e) 
        {  
            Logger.getInstance().error(e);  
            return RecordComparator.EQUIVALENT;
          }
        }
  };

    public ContactRecord(int id, String name, String[] tags, String source, Date date) {
        this.id = id;
        this.name = name;
        this.tags = tags;
        this.source = source;
        this.date = date;
    }
    
    public String getName() {
        return name;
    }
    
    public String[] getUniqueTags() {
        // A Hashtable removes duplicates and empty tags, so the order of the result is not
        // defined. Fails if tags is null.
        Hashtable ht = new Hashtable(tags.length);
        for(int i=0;i<tags.length;i++) {
            if(tags[i].length() != 0) {
                ht.put(tags[i],tags[i]);
            }
        }
        
        String[] uniqueTags = new String[ht.size()];

        int i = 0;
        for(Enumeration e = ht.elements();e.hasMoreElements();) {
            uniqueTags[i++] = (String)e.nextElement();
        }
        
        return uniqueTags;
    }
    
    public int getId() {
        return id;
    }
    
    public String getSource() {
        return source;
    }
    
    public Date getDate() {
        return date;
    }
    
    public static ContactRecord deserialize(DataInputStream dis) throws IOException {
        int id = dis.readInt();
        Date date = new Date(dis.readLong());
        String name = dis.readUTF();
        String source = dis.readUTF();
        String[] tags = null;
        
        try {
            // The tag count is one unsigned byte. At end of stream read returns -1 and the array
            // creation throws; a truncated tag list throws EOFException, leaves tags partly filled
            // and logs a warning.
            tags = new String[dis.read()];
            for(int i=0;i<tags.length;i++) {
                tags[i] = dis.readUTF(); 
            }
        } catch(EOFException eof) {
            log.warning("While deserializing: " +eof);
        }
        return new ContactRecord(id, name, tags, source, date);
    }
    
    public byte[] serialize() throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        
        dos.writeInt(id);
        // The id is written before the date check, but the exception keeps the partly written
        // buffer from being returned.
        if(date == null) {
            throw new IllegalStateException("Date must not be null when serializing contact");
        }
        dos.writeLong(date.getTime());
        dos.writeUTF(name);
        dos.writeUTF(source);
        // Only the low byte of the count is written, so 256 or more tags cannot be read back.
        dos.writeByte(tags.length);
        for(int i=0;i<tags.length;i++) {
            dos.writeUTF(tags[i]);
        }
        return baos.toByteArray();
    }
    
    public String toString() {
        StringBuffer sb = new StringBuffer(name);
        if(tags!=null) {
            for(int i=0;i<tags.length;i++) {
                sb.append(":").append(tags[i]);
            }
        }
        if(source!=null) {
            sb.append(":").append(source);
        }
        return sb.toString();
    }
}
