/*
 * Process-wide logger that filters messages by a numeric level, from 300 (finest) to 1000 (error),
 * echoes them to System.err and keeps them in two RMS record stores used as a rotating pair. Every
 * public logging method checks the level and then calls writeRecord. writeRecord serializes the
 * timestamp, level number and shortened message and appends them to the store chosen by
 * currentLogStore. Each store holds at most 200 records; when both are full, or RMS reports one
 * full, switchLog deletes and recreates one of them. Open stores are cached in openStores. dumpLog
 * reads both stores back into one text block.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class Logger {
    /**
     * Assigned in the static block only after traceLevel has been read, because setLevel and the
     * output methods depend on it.
     */
    private static final Logger INSTANCE;

    /**
     * Maps a store name to its open RecordStore, so openLogStore reuses a handle instead of
     * opening the store twice. closeLogStore removes the entry.
     */
    private static Hashtable openStores = new Hashtable();

 
    /**
     * The default of 400 writes FINER and above and drops FINEST.
     */
    private static int level = 400;


    /**
     * Stack traces are written only when level <= traceLevel. The default of 1000 includes traces
     * at every level.
     */
    private static int traceLevel;

    /**
     * Counts unexpected failures in writeRecord and is never reset; the second failure turns RMS
     * logging off.
     */
    private static int failureCount = 0;


    /**
     * One-shot flag, so the simulated full-log condition fires at most once per run.
     */
    private static boolean fakeFullPending = true;

 
    private static boolean consoleEnabled = true;


    private static boolean rmsEnabled = true;

 
    /**
     * Null until opened; closeAll sets both back to null, and the next write reopens them.
     */
    private static RecordStore log1;
    private static RecordStore log2;

    /**
     * -1 means no store has been picked yet in this run; 1 or 2 names the store last chosen for
     * writing.
     */
    private static int currentLog = -1;

    
    static {
      
        // If set, the property must parse as an integer, because Integer.parseInt throws otherwise
        // during class initialization.
        String traceStr = System.getProperty("com.seven.j2me.util.logging.Logger.traceLevel");

        if (traceStr != null) {
            traceLevel = Integer.parseInt(traceStr);
        } else {
            traceLevel = 1000;
        }

        INSTANCE = new Logger();
    }

 
    public synchronized void setLevel(int l) {
        level = l;
        // This confirmation is written only if the new level is 500 or lower.
        INSTANCE.fine("Log level " + l + ", trace level: " + traceLevel);
    }

    
    public static Logger getInstance() {
        return INSTANCE;
    }


    /**
     * The name is ignored; every caller shares the one instance.
     */
    public static Logger getInstance(String name) {
        return INSTANCE;
    }

    private Logger() {
    }

   
    public void error(Object message) {

        // Each method returns early when level is above its own threshold. At level 900, warnings
        // and errors are kept while info, fine, finer and finest are dropped.
        if (level > 1000) {
            return;
        }
        writeRecord("ERROR    ", message);
    }

    public void errorWithTrace(Object message, Throwable t) {
        if (level > 1000) {
            return;
        }

        // Above traceLevel, only t.toString() is logged. Otherwise the message is followed by a
        // separate record holding the Throwable, whose stack trace writeConsole prints.
        if (level > traceLevel) {


            writeRecord("ERROR   ", message + ": " + t.toString());
        } else {
            writeRecord("ERROR   ", message + ": " + t.getMessage());
            writeRecord(" Trace  ", t);
        }


    }

    public void info(Object message) {
        if (level > 800) {
            return;
        }
        writeRecord("INFO    ", message);
    }

    public void warning(Object message) {
        if (level > 900) {
            return;
        }
        writeRecord("WARNING ", message);
    }


    public void warningWithTrace(Object message, Throwable t) {
        if (level > 900) {
            return;
        }

        if (level > traceLevel) {
   
            writeRecord("WARNING    ", message + ": " + t.toString());
        } else {
            writeRecord("WARNING    ", message + ": " + t.getMessage());
            writeRecord(" Trace   ", t);
        }
    }


    public void warn(Object message) {
        warning(message);
    }


    public void fine(Object message) {
        if (level > 500) {
            return;
        }
        writeRecord("FINE    ", message);
    }

 
    public void finer(Object message) {
        if (level > 400) {
            return;
        }
        writeRecord("FINER   ", message);
    }


    public void finest(Object message) {
        if (level > 300) {
            return;
        }
        writeRecord("FINEST  ", message);
    }

  
    /**
     * Converts a stored level number back into the padded label for dumpLog; an unknown number
     * prints as INFO.
     */
    private String levelName(int level) {
        switch (level) {
            case 300:
                return "FINEST  ";
            case 400:
                return "FINER   ";
            case 500:
                return "FINE    ";
            case 900:
                return "WARNING ";
            case 1000:
                return "ERROR   ";
            case 800:
                return "INFO    ";
        }
        return "INFO    ";
    }

    /**
     * "FINEST" and "FINER" start with "FINE", so FINE is matched with the space that pads it.
     */
    private int levelFromName(String name) {
        // Labels such as "LOG" or " Trace  " (which starts with a space) match none of these
        // prefixes and are stored as 800.
        if (name.startsWith("INFO")) {
            return 800;
        }

        if (name.startsWith("FINEST")) {
            return 300;
        }

        if (name.startsWith("FINE ")) {
            return 500;
        }

        if (name.startsWith("FINER")) {
            return 400;
        }

        if (name.startsWith("ERROR")) {
            return 1000;
        }

        if (name.startsWith("WARNING")) {
            return 900;
        }

        return 800;
    }

    /**
     * Writes the date, the padded label, the thread name in brackets and the message cut to 2000
     * characters. For a Throwable it writes the message and, when traceLevel >= level, the stack
     * trace.
     */
    private synchronized void writeConsole(String levelName, Object message) {
        Date date = new Date(System.currentTimeMillis());
        System.err.print(date.toString());
        System.err.print(' ');
        System.err.print(levelName);
        System.err.print('[' + Thread.currentThread().getName() + "] ");

        if (message instanceof Throwable) {
            System.err.println(truncate(((Throwable) message).getMessage(), 2000));

            if (traceLevel >= level) {
                ((Throwable) message).printStackTrace();
            }
        } else {
            if (message != null) {
                System.err.println(truncate(message.toString(), 2000));
            } else {
                System.err.println();
            }
        }
    }

    /**
     * Always echoes to the console first, then appends to RMS unless RMS logging has been turned
     * off. Errors here go only to writeConsole, so the method never calls itself.
     */
    private synchronized void writeRecord(String levelName, Object message) {
        if (consoleEnabled) {
            writeConsole(levelName, message);
        }

        try {
            if (!rmsEnabled) {
                return;
            }

            String messageStr = message != null ? message.toString() : null;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new LogDataOutputStream(bos);

            try {
                // Record layout: a long in milliseconds, an int level and a UTF message of at most
                // 100 characters. dumpLog reads the fields in this same order, so both must change
                // together.
                dos.writeLong(System.currentTimeMillis());
                dos.writeInt(levelFromName(levelName));
                dos.writeUTF(messageStr != null ? truncateForLog(messageStr) : "");

                dos.flush();
            } catch (IOException ioe) {
                writeConsole("ERROR      Exception in logging", ioe);
            }

            byte[] recordData = bos.toByteArray();
            RecordStore store = null;

            try {
                // Gated by a system property; it simulates a full store once to exercise the
                // rotation path.
                if (fakeFullPending && System.getProperty("seven.fake.full.log") != null) {
                    fakeFullPending = false;

                    writeConsole("INFO    ", "Faking RecordStoreException for log.");

                    throw new RecordStoreFullException("Faked RecordStoreFullException for log.");
                }

                store = currentLogStore();
                store.addRecord(recordData, 0, recordData.length);
            } catch (RecordStoreFullException rsfe) {

                writeConsole("WARNING    ", "Log full, emptying old log: " + rsfe);

                // Switches to a freshly emptied store.
                store = switchLog();
            } catch (RecordStoreException rse) {
                writeConsole("WARNING    Log error", rse);

                // Closing every store drops the cached handles, so the next write reopens them
                // from scratch.
                closeAll();
            }
        } catch (Throwable t) {
            // The first unexpected failure deletes both stores and keeps RMS logging on; a second
            // failure disables it for the rest of the run.
            ++failureCount;

            writeConsole("ERROR   ",
                    "Unexpected error in logging to RMS. Deleting log stores. Reason: " + t);

            t.printStackTrace();

            deleteLogStore("log1");
            deleteLogStore("log2");
            writeConsole("INFO    ", "Done deleting log stores.");

            if (failureCount > 1) {
                writeConsole("INFO    ", "Turning RS logging off.");

                rmsEnabled = false;
            }
        }
    }

    /**
     * Uses log1 while it has fewer than 200 records, then log2. If log1 holds 200 and log2 holds
     * 57, log2 is returned and currentLog becomes 2.
     */
    private RecordStore currentLogStore() throws RecordStoreException {
        RecordStore store = null;

        if (log1 == null) {
            log1 = openLogStore("log1");
        }

        if (log1.getNumRecords() < 200) {
            currentLog = 1;
            return log1;
        }

        if (log2 == null) {
            log2 = openLogStore("log2");
        }

        if (log2.getNumRecords() < 200) {
            currentLog = 2;
            return log2;
        }

        // currentLog still holds the store chosen by the last call. If that was log2, switchLog
        // empties log1, so the 200 newest entries survive.
        writeConsole("WARNING ", "both logs full, clearing");
        store = switchLog();
        return store;
    }

    /**
     * Deletes and recreates the store other than currentLog, keeping the one just filled as older
     * history. With -1 it clears log1 when both are open and log1 was modified earlier, and log2
     * in every other case.
     */
    private RecordStore switchLog() throws RecordStoreException {
        switch (currentLog) {
            case 1:
                // RMS cannot delete a store that is still open, so everything is closed first; the
                // store not reopened here is reopened later by currentLogStore.
                closeAll();
                resetLog(2);
                currentLog = 2;
                log2 = openLogStore("log2");
                return log2;

            case 2:
                closeAll();
                resetLog(1);
                currentLog = 1;
                log1 = openLogStore("log1");
                return log1;

            case -1: 
                if (log1 != null && log2 != null &&
                        log1.getLastModified() < log2.getLastModified()) {
                    closeAll();
                    resetLog(1);
                    currentLog = 1;
                    log1 = openLogStore("log1");
                    return log1;
                } else {
                    closeAll();
                    resetLog(2);
                    currentLog = 2;
                    log2 = openLogStore("log2");
                    return log2;
                }

            default:
                writeConsole("WARNING ", "Unknown value for currentLog" + currentLog);
                throw new IllegalStateException("Unknown value for currentLog" + currentLog);
        }
    }

    private synchronized RecordStore openLogStore(String name) throws RecordStoreException {
        if (openStores.get(name) != null) {
            return (RecordStore) openStores.get(name);
        }

        // The true argument creates the store if it does not exist. The stats below go only to the
        // console.
        RecordStore result = RecordStore.openRecordStore(name, true);

        openStores.put(name, result);

        writeConsole("INFO    ",
                "Opened: " + name + " - " +
                        result.getNumRecords() + " - " +
                        result.getSize() + " v " +
                        result.getVersion() + " F " +
                        result.getSizeAvailable());

        return result;
    }

    private synchronized void closeLogStore(String name) {
        if (openStores.get(name) != null) {
            try {
                // Removed from the cache before closing, so a failed close still drops the cached
                // handle.
                RecordStore rs = (RecordStore) openStores.remove(name);

                rs.closeRecordStore();
            } catch (Throwable t) {
                writeConsole("LOG     " + "Failed to close '" + name + "' due to: ", t);
            }
        } else {
            writeConsole("LOG     " ,"Nothing to close. Record store " + name + " is not open. ");
        }
    }
    private synchronized void deleteLogStore(String name) {
        try {
            // Closing first is needed before deletion; a missing store is only noted on the
            // console.
            closeLogStore(name);
            RecordStore.deleteRecordStore(name);
        } catch (RecordStoreNotFoundException e) {
            writeConsole("LOG     ", "Record store not found. Nothing to delete.");
        } catch (Throwable e) {
            writeConsole("LOG     ", "Failed to recover from corrupted record store '" + name + "': " + e);
        }
    }
    private RecordStore logStoreFor(int which) throws RecordStoreException {
        RecordStore result = null;

        // Opens the store, or reuses its cached handle, and also sets the matching field. Any
        // other number returns null.
        if (which == 1) {
            log1 = openLogStore("log1");
            result = log1;
        } else if (which == 2) {
            log2 = openLogStore("log2");
            result = log2;
        }

        return result;
    }

    public synchronized void closeAll() {
        // Only stores referenced by the fields are closed; both fields are then cleared.
        if (log1 != null) {
            closeLogStore("log1");
        }
        if (log2 != null) {
            closeLogStore("log2");
        }

        log1 = null;
        log2 = null;
    }
    private synchronized void resetLog(int which) throws RecordStoreException {
        if (which == 1) {
            deleteLogStore("log1");
        } else if (which == 2) {
            deleteLogStore("log2");
        }
    }

    /**
     * Reads the older store first, then the current one, each store's records oldest first. With
     * currentLog unset, log1 is treated as the older store.
     */
    public synchronized String dumpLog() {
        StringBuffer result = new StringBuffer();

        // The dump starts with the application name, version and build label from
        // LocalizedStrings.
        result.append(LocalizedStrings.getString("appNameFull")).append(' ');
        result.append(LocalizedStrings.getString("extVersion")).append(' ');
        result.append(LocalizedStrings.getString("build-label")).append("\n");

        RecordEnumeration enumeration;
        DataInputStream dis;
        byte[] recordData;
        String messageStr;
        int levelNum;
        long timestamp;
        Date timestampDate;

        writeConsole("LOG     ", "Dumping log stores to a String...");

        try {
            RecordStore firstStore;
            RecordStore secondStore;

            try {
                firstStore = logStoreFor(1);
                secondStore = logStoreFor(2);

                RecordStore[] stores = null;

                if (currentLog == 1) {
                    stores = new RecordStore[]{secondStore, firstStore};
                } else {
                    stores = new RecordStore[]{firstStore, secondStore};
                }

                SortKeyComparator comparator = new SortKeyComparator(true);
                RecordStore store;

                for (int i = 0; i < stores.length; i++) {
                    store = stores[i];
                    // With keepUpdated false, the enumeration does not pick up records added while
                    // the dump runs.
                    enumeration = store.enumerateRecords(null, comparator, false);

                    while (enumeration.hasNextElement()) {
                        recordData = enumeration.nextRecord();
                        dis = new DataInputStream(new ByteArrayInputStream(recordData));
                        timestamp = dis.readLong();
                        timestampDate = new Date(timestamp);
                        levelNum = dis.readInt();
                        messageStr = dis.readUTF();
                        result.append(timestampDate.toString()).append("  ").append(levelName(levelNum)).append(messageStr).append(
                                '\n');
                    }

                    // Releases the enumeration before the next store is read.
                    enumeration.destroy();
                }
            } catch (RecordStoreException rse) {
                writeConsole("ERROR      Exception in loading the log from record store", rse);

                // On an RMS error, the text read so far is kept and the stores are closed.
                closeAll();
            }
        } catch (Throwable t) {

            // Any other failure replaces the whole dump with this error text.
            result = new StringBuffer("Error in getting logs ").append(t);
        }

        writeConsole("LOG     ", "Log length is: " + result.length());

        return result.toString();
    }


    public synchronized int getLevel() {
        return level;
    }

    private static String truncateForLog(String s) {
        // RMS entries are cut to 100 characters, while console lines allow 2000.
        return truncate(s, 100);
    }

    private static String truncate(String s, int maxLen) {
        // null passes through unchanged; a 150-character string keeps its first 100 characters.
        return ((s != null) && (s.length() > maxLen)) ? s.substring(0, maxLen) : s;
    }
}
