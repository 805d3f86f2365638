/*
 * Keeps one open RecordStore per name and guards each first open with a persistent flag. openStore
 * flags the name in a FlagList saved to record 1 of the status store, opens the store, caches it,
 * reads its first record as a check, and only then clears the flag. A flag still set at the next
 * open means an earlier attempt never got that far, so openStore refuses the name until
 * deleteStore removes both the store and its flag. The public methods all synchronize on the
 * single shared instance.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class RecordStoreManager {

    private static int maxAgeMillis = 10 * 60000;
    private static int sweepIntervalMillis = 60000;
    private static int initialCapacity = 12;
    
    /**
     * Cache of open stores by name; closeStore removes an entry, including after a failed open.
     */
    private Hashtable openStores = new Hashtable(initialCapacity);
    /**
     * Last access time in milliseconds per store name, updated under its own lock by markAccessed.
     */
    private Hashtable lastAccessed = new Hashtable(initialCapacity);
    
    private final Logger log = Logger.getInstance();
    
    private RecordStore statusStore;
    private static RecordStoreManager instance;
    private FlagList status = new FlagList("");
    
    /**
     * Lets verifyStore fake one corruption per run; it is cleared on first use.
     */
    private static boolean injectFault = true;
    
    /**
     * If the status store cannot be opened it is deleted and reopened through openStore, then the
     * saved flags are loaded.
     */
    private RecordStoreManager() {
    	long start = System.currentTimeMillis();
		try {
		    statusStore = RecordStore.openRecordStore("status", true);
		} catch (Throwable e) {
		    log.error("Record store for status is corrupted (" + (System.currentTimeMillis() - start) + "ms). Trying to recover from: " + e);
		    deleteStore("status");
		    try {
		        statusStore = openStore("status");
		    } catch (Exception e1) {
		        log.error("Failed to open recovered store: " + e1);
		    }
		}
		loadStatus();
    }
    
    public synchronized static RecordStoreManager getInstance() {
        if (instance == null) {
            instance = new RecordStoreManager();
        }
        return instance;
    }

    /**
     * Returns the cached store at once; otherwise opens it between flagStore and unflagStore. Any
     * RecordStoreException closes and uncaches the name before rethrowing, and the flag stays set,
     * so a failed open blocks later opens of that name.
     */
    public synchronized RecordStore openStore(String name) throws RecordStoreException {
        
        try {
            RecordStore store;
            if (openStores.get(name) != null) {
                markAccessed(name);
                return (RecordStore)openStores.get(name);
            } else if (isFlagged(name)) {
            	log.warn("Previous attempt to open '" + name + "' failed. Forcing recovery.");
            	throw new RecordStoreException("Previous attempt to open '" + name + "' failed. Forcing recovery.");
            } else {
            	flagStore(name);
            	store = RecordStore.openRecordStore(name, true);
            	openStores.put(name, store);
                markAccessed(name);
            	verifyStore(store);
            	unflagStore(store.getName());
			}
            
            log.finer("Store opened successfully: " + name);
            
            if (log.getLevel() <= 500) {
                log.info(name + " - " + store.getNumRecords() + " - " + store.getSize() + " v " + store.getVersion() + " F " + store.getSizeAvailable());
            }
            
            markAccessed(name);
            
            return store;
        } catch (RecordStoreException e) {
            closeStore(name);
            throw e;
        }
    }

    private void markAccessed(String name) {
        synchronized (lastAccessed) {
            lastAccessed.put(name, new Long(System.currentTimeMillis()));
        }
    }
    
    public synchronized void closeStore(String name) {
        if (openStores.get(name) != null) {
            // The entry is removed before closing, so a close that throws still leaves the name
            // uncached.
            RecordStore store = (RecordStore)openStores.remove(name);
            try {
                log.finer("Closing store: " + name);
                store.closeRecordStore();
                log.finer("Closed store: " + name);
            } catch (Exception e) {
                log.fine("Failed to close record store due to: " + e);
            }
        } else {
            log.fine("Nothing to close. Record store " + name + " is not open.");
        }
    }
    
    /**
     * Close and delete failures are only logged; the flag is cleared only when the deletion
     * succeeds.
     */
    public synchronized void deleteStore(String name) {
        try {
            log.finer("Closing record store: " + name);
            closeStore(name);
        } catch (Throwable e) {
        	log.finer("Failed to close record store '" + name + "': " + e);
        }
        try {
            log.fine("Deleting record store: " + name);
            RecordStore.deleteRecordStore(name);
            unflagStore(name);
        } catch (Throwable e) {
            log.warn("Failed to delete record store '" + name + "': " + e);
        }
    }
    
    /**
     * Opening an enumeration and reading the first record, if any, shows the store's data can be
     * read. Other errors are wrapped as RecordStoreException so openStore's handler treats them
     * the same way.
     */
    private void verifyStore(RecordStore s) throws RecordStoreException {
        try {
			// When the system property named here matches the store's name, the first such open
			// fails on purpose.
			if (injectFault && s.getName() != null && s.getName().equals(System.getProperty("seven.fake.corrupt.rms"))) {
				injectFault = false;
				log.info("Faking RecordStoreException for " + s.getName());
				throw new RecordStoreException("Faked RecordStoreException for " + s.getName());
			}
			RecordEnumeration e = s.enumerateRecords(null, null, false);
			try {
			    if (e.hasNextElement()) {
			        e.nextRecord();
			    }
			} finally {
			    e.destroy();
			}
		} catch (RecordStoreException e) {
			throw e;
		} catch (Throwable e) { // unexpected
			throw new RecordStoreException("Unexpected Error while trying to enumerate records: " + e); 
		}
    }
    
    /**
     * Each flag change is written straight to the status store, so it outlasts the running
     * application.
     */
    private synchronized void flagStore(String storeName) {
    	status.addFlag(storeName);
    	saveStatus(false);
    }

    private synchronized void unflagStore(String storeName) {
    	status.removeFlag(storeName);
    	saveStatus(false);
    }
    
    private synchronized boolean isFlagged(String storeName) {
    	return status.hasFlag(storeName);
    }
    
	/**
	 * Record 1 holds the serialized FlagList; unreadable data leaves an empty list, and a missing
	 * record ID creates the record.
	 */
	private synchronized void loadStatus() {
		ByteArrayInputStream is = null;
		DataInputStream ds = null;
		try {
			byte[] record = statusStore.getRecord(1);
			if (record != null) {
				is = new ByteArrayInputStream(record);
				ds = new DataInputStream(is);
				try {
					status = FlagList.read(ds);
				} catch (IOException e) {
					log.warning("Deserializing of store status failed. Clearing status. " + e);
					status = new FlagList("");
				}
			} else {
				status = new FlagList("");
			}
		} catch (InvalidRecordIDException e) { // no status recorded yet
			log.finest("Adding status record to store");
			status = new FlagList("");
			saveStatus(true);
		} catch (Throwable e) {
			log.finest("Failed to read data from status store: " + e);
			status = new FlagList("");
		} finally {
            // is and ds are still null when getRecord throws; the empty catches absorb the
            // resulting exceptions.
            try {
                ds.close();
            } catch (Exception e) {}
            try {
                is.close();
            } catch (Exception e) {}
		}
	}
	
	/**
	 * With firstTime true the bytes go in as a new record, which RMS numbers 1 in an empty store;
	 * otherwise record 1 is overwritten. Failures are logged, not thrown.
	 */
	private synchronized void saveStatus(boolean firstTime) {
		ByteArrayOutputStream os = null;
		DataOutputStream ds = null;
		try {
			os = new ExposedByteArrayOutputStream();
			ds = new DataOutputStream(os);
			status.writeTo(ds);
			final byte byteArray[] = os.toByteArray(); 
			if (firstTime) {
                statusStore.getNextRecordID();
                statusStore.addRecord(byteArray, 0, byteArray.length);
			} else {
				statusStore.setRecord(1, byteArray, 0, byteArray.length);
			}	
		} catch (Exception e) {
			log.errorWithTrace("Failed to save info about flagged stores: ", e); 
		} finally {
			try {
				os.close();
			} catch (Exception e) {
			}
			try {
				ds.close();
			} catch (Exception e) {
			}
		}
	}

}
