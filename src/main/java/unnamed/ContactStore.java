package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Date;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The recent contacts: each address the user has sent to, kept as a ContactRecord (name, address,
 * date of the last send) in the "contacts" record store. Iterated in name order with rewind,
 * hasNext and next.
 */
public class ContactStore {

    private static final String STORE_NAME = "contacts";

    private final Logger log = Logger.getInstance();

    private Vector records = new Vector();

    private int position = 0;

    public ContactStore() {
        // Loads now, so size, hasNext and next work right after construction.
        rewind();
    }

    /**
     * Reads the store again, ordered by name, and starts the iteration at the first record. A
     * record that cannot be read is logged and left out.
     */
    public synchronized void rewind() {
        Vector read = new Vector();
        RecordEnumeration e = null;
        try {
            // The comparator gives name order. With false, the enumeration does not follow later
            // changes.
            e = RecordStoreManager.getInstance().openStore(STORE_NAME).enumerateRecords(null,
                    ContactRecord.comparator, false);
            while (e.hasNextElement()) {
                try {
                    read.addElement(ContactRecord.deserialize(new DataInputStream(
                            new ByteArrayInputStream(e.nextRecord()))));
                } catch (Exception ex) {
                    // One unreadable record is skipped so the rest still load.
                    log.warning("Skipping unreadable contact record: " + ex);
                }
            }
        } catch (RecordStoreException ex) {
            // If the store fails, whatever was read so far still becomes the list.
            log.error("Failed to read recent contacts: " + ex);
        } finally {
            if (e != null) {
                // Released even when reading failed.
                e.destroy();
            }
        }
        records = read;
        position = 0;
    }

    public synchronized int size() {
        return records.size();
    }

    public synchronized boolean hasNext() {
        return position < records.size();
    }

    public synchronized ContactRecord next() {
        return (ContactRecord) records.elementAt(position++);
    }

    /**
     * Stores the addresses of a sent message: a known address (compared ignoring case) gets the
     * new name, if one is given, and today's date; others are added. The address stands in for a
     * missing name.
     */
    public synchronized void registerAddresses(KeyValueSource[] addresses) throws AppException {
        // Reloads so that find sees what the store now holds.
        rewind();
        try {
            RecordStore store = RecordStoreManager.getInstance().openStore(STORE_NAME);
            for (int i = 0; i < addresses.length; i++) {
                String address = addresses[i].getValue();
                // Empty or missing addresses are skipped.
                if (address == null || address.length() == 0) {
                    continue;
                }
                ContactRecord known = find(address);
                String name = addresses[i].getKey();
                if (name == null || name.length() == 0) {
                    // A known name is kept unless a new one is given.
                    name = known != null ? known.getName() : address;
                }
                // getNextRecordID is the id that addRecord will assign, so the stored record holds
                // its own id.
                int id = known != null ? known.getId() : store.getNextRecordID();
                ContactRecord record = new ContactRecord(id, name, new String[0], address, new Date());
                byte[] bytes = record.serialize();
                if (known != null) {
                    store.setRecord(id, bytes, 0, bytes.length);
                    // The old entry is swapped for the new one, so a repeat of the address later
                    // in this call finds the update.
                    records.removeElement(known);
                } else {
                    store.addRecord(bytes, 0, bytes.length);
                }
                records.addElement(record);
            }
        } catch (Exception e) {
            // Any failure is wrapped. Records written before it stay in the store.
            throw new AppException(e);
        } finally {
            // Reloads in name order even after a failure, replacing the in-memory additions and
            // resetting the position.
            rewind();
        }
    }

    private ContactRecord find(String address) {
        for (int i = 0; i < records.size(); i++) {
            ContactRecord record = (ContactRecord) records.elementAt(i);
            if (address.equalsIgnoreCase(record.getEmail())) {
                return record;
            }
        }
        return null;
    }
}
