package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;

/**
 * Class which can be iterated to fetch message headers from an account storage.
 * The class maintains a fixed cache of headers in order to speed up access to
 * headers and to avoid unnecessary disk access.
 *
 * When a new header is added it is automatically inserted in the cache in such a
 * way that the ordering within the cache is maintained.
 */
public class HeaderEnumeration implements HeaderList {

    private final AppContext store;

    private final Vector headers;

    private Enumeration iterator;

    private final RecordEnumeration recordEnum;

    private int currentId;

    private int nameIndex = -1;


    /**
     * Creates a new enumeration
     *
     * @param store
     *        AppContext storage
     * @param recordEnum
     *        Records the headers are read from.
     * @param folderNameIndex
     *        Index of the folder name used in log output.
     */
    public HeaderEnumeration(AppContext store, RecordEnumeration recordEnum,
                             int folderNameIndex) {
        Logger.getInstance().fine("Creating new header enum "+(recordEnum != null ? recordEnum.numRecords() : 0));

        this.store = store;
        this.recordEnum = recordEnum;
        headers = new Vector(recordEnum != null ? recordEnum.numRecords() : 0);
        iterator = null;
        this.nameIndex=folderNameIndex;

        rebuildCache();
    }

    private synchronized void rebuildCache() {
        long start = System.currentTimeMillis();
        DataInputStream dis = null;
        MessageHeader h = null;
        Logger.getInstance().finer("["+getStoreName()+"] Rebuilding header cache...");

        // The cache is filled only while no iterator exists; reset sets one, so later calls do
        // nothing and headers are never read twice. No record enumeration leaves the cache empty.
        if(iterator==null) {

            while(recordEnum!=null && recordEnum.hasNextElement()) {

                try {
                    byte[] b = recordEnum.nextRecord();
                    dis = new DataInputStream(new ByteArrayInputStream(b));
                    h = MessageHeader.readFrom(dis);
                    add(h);
                } catch (Throwable ex) {
                    ex.printStackTrace();
                } finally {
                    try {
                        dis.close();
                    } catch (Exception ex) {
                    }
                }
            }
            reset();
        }

        Logger.getInstance().fine("["+getStoreName()+"] Rebuilt header cache in "+(System.currentTimeMillis()-start)+" ms.");
    }

    public boolean hasMoreElements() {

        if(iterator==null) {
            rebuildCache();
        }

        return iterator.hasMoreElements();
    }


    public Object nextElement() {
        if(iterator==null) {
            rebuildCache();
        }

        Header doc =
            (Header) iterator.nextElement();

        // Remembers the last returned id; deleteCurrent deletes that message.
        currentId=doc.getId();

        return doc;
    }

    public boolean hasNext() {
        return hasMoreElements();
    }

    public Header next() {
        return (Header)nextElement();
    }

    /**
     * Resets the enumeration, forcing it iterate from
     * the first stored header.
     */
    public synchronized void reset() {
        Logger.getInstance().finer("["+getStoreName()+"] Enumeration reset.");
        iterator = headers.elements();
    }

    /**
     * Gets the size of the enumeration
     *
     * @return The size of the enumeration
     */
    public int size() {
        return headers.size();
    }

    /**
     * Removes the last element which was pulled from the enumeration
     * from the storage and from the cache.
     *
     * @throws AppException
     *         Failed to access storage
     */
    public void deleteCurrent() throws AppException {
        Logger.getInstance().finer("["+getStoreName()+"] Removing previous item from enum: "+currentId);

        // Deletes from storage first, then drops the matching cached header. The header after it
        // moves into its place, where a running enumeration goes on, so none is skipped.
        store.deleteMessage(currentId, nameIndex);

    for (int i = 0; i < headers.size(); i++) {
        if (((MessageHeader) headers.elementAt(i)).getId() == currentId) {
            // Remove this element from the vector as well
            Logger.getInstance().fine("["+getStoreName()+"] Removing from vector message id: "+currentId);

            headers.removeElement(headers.elementAt(i));
            iterator = headers.elements();
            for (int j = 0; j < i; j++) {
                iterator.nextElement();
            }

            return;
        }
    }

        Logger.getInstance().fine("["+getStoreName()+"] Did not find header to delete with id: "+currentId);
    }

    /**
     * Removes the given header from the list of headers
     *
     * @param header
     *        The header whose data needs to be removed
     * @return
     *        <code>true</code> if we found the header to remove
     */
    public boolean remove(Header header) {

        Logger.getInstance().finer("["+getStoreName()+"] Removing item from cache: "+header.getId());

        // Remove this element from the vector.
        for (int i = 0; i < headers.size(); i++) {
            // Only the first match is removed.
            if (((MessageHeader) headers.elementAt(i)).getId() == header.getId()) {
                headers.removeElementAt(i);
                return true;
            }
        }

        Logger.getInstance().fine("["+getStoreName()+"] Did not find header to delete with id: "+header.getId());

        return false;
    }

    public void add(Header h) {

        Logger.getInstance().fine("["+getStoreName()+"] Adding header to cache with id "+h.getId()+" ("+h.getModifiedDate()+")");

        boolean added = false;

        // Keeps newest first. A header without a date, or one older than every dated header, goes
        // to the end, and cached headers with no date are skipped when comparing.
        for (int i = 0; i < headers.size() && h.getModifiedDate()!=null; i++) {

            // Set a new element where the modified date is less than
            // that of the inserted element. This gives us chronological ordering

            Date d = ((MessageHeader)headers.elementAt(i)).getModifiedDate();

            if(d==null)
                continue;

            // The check is strict, so a header with the same time is placed after existing ones
            // with that time.
            if(d.getTime() < h.getModifiedDate().getTime()) {

                headers.insertElementAt(h,i);

                added = true;

                Logger.getInstance().finer("["+getStoreName()+"] Found right spot in the list at "+i);

                break;
            }
        }

        if(!added) {
            Logger.getInstance().finer("["+getStoreName()+"] Header is older than any other header. Adding to the end.");
            headers.addElement(h);
        }

        // reset makes a fresh iterator, so a running enumeration starts again from the newest
        // header.
        reset();
    }

    /**
     * Replaces the cached header with the same id, or adds the
     * header to the end of the list if none is found.
     *
     * @param header
     *        The header to be inserted
     */
    public synchronized void replace(Header header) {
        Logger.getInstance().fine("["+getStoreName()+"] Replacing item in cache:"+header.getId());

        boolean added = false;

        for (int i = 0; i < headers.size(); i++) {
            if (((MessageHeader) headers.elementAt(i)).getId() == header.getId()) {
                Logger.getInstance().finer("["+getStoreName()+"] Found header to be replaced at "+i);
                // Every header with a matching id is replaced, not just the first.
                headers.setElementAt(header, i);
                added = true;
            }
        }
        if(!added) {
            Logger.getInstance().fine("["+getStoreName()+"] Did not find header to replace. Adding to the end.");
            headers.addElement(header);
            reset();
        }
    }
    
    /**
     * Returns the vector containing all the headers 
     * @return the vector 
     */
    public synchronized Vector getItems() {
    	// Returns the live cache, so changes by the caller alter this enumeration.
    	return headers;
    }

    private String getStoreName() {

        try {
            // An index outside the folder-name table, including the default -1, just gives an
            // empty name in the log.
            return MailboxFolder.folderNames[nameIndex];
        } catch(Exception ex) {
            return "";
        }
    }
}
