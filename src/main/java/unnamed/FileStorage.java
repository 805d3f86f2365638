package unnamed;

import com.seven.j2me.client.midlet.AomClient;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public class FileStorage {
    /**
     * Set by init from whether the FileConnection version property exists; createFolder clears it
     * when the folder can't be opened or made.
     */
    private static boolean fcopSupported = false;
    /**
     * Set once createFolder actually tries the folder; until then each getter call runs
     * createFolder again.
     */
    private static boolean folderChecked = false;
    private static String folderUrl = null;
    private static String rootUrl = "file://localhost/";
    private static Logger log = Logger.getInstance();
    private static final int[] whitespaceChars = {32, 9, 12, 13, 10, 0};

    /**
     * Must run before the getters, because createFolder reads the flag and folder URL set here; a
     * second call rebuilds both.
     */
    public static synchronized void init() {
        try {
            // Any exception while reading the property leaves fcopSupported at its previous value,
            // false on first use.
            String property = System.getProperty("microedition.io.file.FileConnection.version");
            fcopSupported = property != null;
            log.info(new StringBuffer().append("Is FCOP supported? ").append(fcopSupported).append(" - ").append(property).toString());
        } catch (Exception e) {
        }
        String appRoot = System.getProperty("com.seven.j2me.client.persistence.PersistentStore.appFolderRoot");
        if (appRoot != null) {
            rootUrl = new StringBuffer().append("file:///").append(appRoot).append("/").toString();
        }
        folderUrl = new StringBuffer().append(appRoot == null ? "file:///c:/other/" : rootUrl).append(AomClient.getInstance().getAppProperty("MIDlet-Name")).append("/").toString();
    }

    public static synchronized boolean isFcopSupported() {
        if (!folderChecked) {
            createFolder();
        }
        return fcopSupported;
    }

    public static synchronized String getFolderUrl() {
        if (!folderChecked) {
            createFolder();
        }
        return folderUrl;
    }

    /**
     * The folder connection is opened on a separate thread so the caller does not wait on it; any
     * failure, including a SecurityException, is only logged there.
     */
    public static synchronized void initAsync() {
        new Thread(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                try {
                    FileStorage.ensureFolder();
                } catch (Throwable t) {
                    FileStorage.getLogger().warningWithTrace("Failed to setup file store", t);
                }
            }
        }).start();
    }

    /**
     * Returns true only when the folder exists or was created. On an IOException or an invalid
     * name, file support is switched off and the denied marker is stored.
     */
    private static synchronized boolean createFolder() throws SecurityException {
        if (fcopSupported) {
            folderChecked = true;
            log.info(new StringBuffer().append("Creating folder for attachment storage ").append(folderUrl).toString());
            try {
                FileConnection fileConnection = (FileConnection) Connector.open(folderUrl, Connector.READ_WRITE);
                try {
                    if (!fileConnection.exists()) {
                        fileConnection.mkdir();
                    }
                } finally {
                    fileConnection.close();
                }
                return true;
            } catch (IOException e) {
                log.warningWithTrace("Failed to create application folder, large attachments disabled", e);
            } catch (IllegalArgumentException e2) {
                log.warning(new StringBuffer().append("File name is invalid: ").append(e2).toString());
            } catch (SecurityException e3) {
                log.warning("No permitted to create application folder, large attachments disabled");
                // The rethrow skips the lines below, so fcopSupported stays true and folderUrl
                // keeps the real folder, while folderChecked is already set.
                throw e3;
            }
            fcopSupported = false;
        }
        // Also reached when file connections are unsupported; folderChecked stays false there, so
        // later getter calls come back here each time.
        folderUrl = "denied://";
        return false;
    }

    public static boolean isDenied(ByteString data) {
        return startsWithPrefix(data, "denied://");
    }

    public static boolean isFile(ByteString data) {
        return startsWithPrefix(data, "file://");
    }

    private static boolean startsWithPrefix(ByteString code, String prefix) {
        return code.decodePrefix(prefix.length()).equalsIgnoreCase(prefix);
    }

    /**
     * Unlike the byte and ByteString checks, this one is case-sensitive, and it returns false for
     * null.
     */
    public static boolean isDeniedUrl(String data) {
        return data != null && data.startsWith("denied://");
    }

    public static boolean isDeniedBytes(byte[] data) {
        return bytesStartWith(data, "denied://");
    }

    public static boolean isFileBytes(byte[] data) {
        return bytesStartWith(data, "file://");
    }

    private static boolean bytesStartWith(byte[] data, String str) {
        if (data == null || data.length < str.length()) {
            return false;
        }
        String prefix = "";
        try {
            prefix = new String(data, 0, str.length(), "UTF-8");
        } catch (Exception e) {
            try {
                prefix = new String(data, 0, str.length(), "ISO-8859-1");
            } catch (UnsupportedEncodingException e2) {
            }
        }
        return prefix.equalsIgnoreCase(str);
    }

    // Index of the last "file://" within the final 200 characters, if no line feed follows it
    private static int lastFileUrlIndex(String str) {
        int index = -1;
        // Example: for a 300-character string, start is 99, so the search begins at 100 and only
        // covers the last 200 characters. Strings of up to 200 characters are searched from 0.
        int start = str.length() < 200 ? -1 : str.length() - 201;
        while (true) {
            int found = str.indexOf("file://", start + 1);
            if (found == -1) {
                break;
            }
            index = found;
            start = found;
        }
        // A line feed anywhere after the last match means the URL is not the final line, so the
        // text is treated as plain.
        if (index == -1 || str.indexOf('\n', index) != -1) {
            return -1;
        }
        return index;
    }

    public static boolean containsFileUrl(String data) {
        return lastFileUrlIndex(data) != -1;
    }

    /**
     * Writes one field to out. The field is the raw text when no trailing URL is found, or the
     * file can't be found or opened. It is a stored fragment when the URL carries a fragment
     * reference. Otherwise it is an int length followed by the text before the URL, the file bytes
     * and a zero. The buffer is the caller's scratch space for copying.
     */
    public static void serializePossibleUrl(ByteString text, byte[] buffer, DataOutputStream out) throws SecurityException, IOException {
        String str = text.toString();
        int index = lastFileUrlIndex(str);
        if (index == -1) {
            text.writeRaw(out);
            return;
        }
        String url = str.substring(index);
        String prefix = str.substring(0, index);
        // A "?<fragment>&<key>" suffix refers to a stored fragment instead of a file
        int query = url.indexOf('?');
        if (query != -1) {
            int amp = url.indexOf('&', query);
            if (amp != -1) {
                try {
                    int fragment = Integer.parseInt(url.substring(query + 1, amp));
                    String key = url.substring(amp + 1);
                    log.finest(new StringBuffer().append("Frag.num: ").append(fragment).append(" key ").append(key).toString());
                    FragmentInfo source = DownloadHandler.getInstance().getFragment(key);
                    // With no fragment stored under the key, control falls through and the whole
                    // URL, query included, is opened as a file.
                    if (source != null) {
                        source.sendFragment(out, fragment);
                        return;
                    }
                } catch (AppException e) {
                    throw new IOException(new StringBuffer().append("PersistenceException with ").append(url).append(" ").append(e).toString());
                }
            }
        }
        FileConnection file = null;
        InputStream in = null;
        try {
            log.finer(new StringBuffer().append("Reading from url: ").append(url).toString());
            // The URL is percent-encoded first, so spaces and non-ASCII characters in names reach
            // the connector escaped.
            file = (FileConnection) Connector.open(encodeUrl(url), Connector.READ);
            if (!file.exists()) {
                log.error(new StringBuffer().append("No file ").append(url).toString());
                text.writeRaw(out);
                return;
            }
            in = file.openInputStream();
            int fileSize = (int) file.fileSize();
            // The prefix is measured in UTF-8 bytes. Example: "See " and a 1000-byte file give a
            // length of 4 + 1000 + 1 = 1005.
            byte[] bytes = prefix.getBytes("UTF-8");
            // Length covers the text before the url, the file content and a trailing zero
            out.writeInt(bytes.length + fileSize + 1);
            out.write(bytes);
            log.finest(new StringBuffer().append("Wrote: ").append(bytes.length).append(" bytes to output stream").toString());
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                log.finest(new StringBuffer().append("Wrote: ").append(read).append(" bytes to output stream").toString());
            }
            out.write(0);
        } catch (ConnectionNotFoundException e) {
            // This exception comes only from opening the connection, before anything has been
            // written, so the raw text can stand in.
            text.writeRaw(out);
        } catch (IndexOutOfBoundsException e) {
            // Logged only; no raw text is written for this field.
            log.errorWithTrace("Failed to serializePossibleUrl", e);
        } catch (IOException e) {
            log.errorWithTrace("Failed to serializePossibleUrl", e);
            // Before the file is open nothing is written yet and the text goes as it is; after it,
            // the length is written and the field can't be completed
            if (in != null) {
                throw e;
            }
            text.writeRaw(out);
        } catch (IllegalArgumentException e) {
            log.errorWithTrace("Failed to serializePossibleUrl", e);
        } catch (SecurityException e) {
            log.error("Not permitted to serializePossibleUrl");
            throw e;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
            }
            try {
                if (file != null) {
                    file.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Returns the byte count serializePossibleUrl would copy from the file. This covers only the
     * file content, not the prefix or trailing zero. For plain text, a missing file, an invalid
     * name or an I/O error, it returns the text's own size.
     */
    public static int fileSizeOf(ByteString text) throws SecurityException {
        try {
            String str = text.toString();
            int index = lastFileUrlIndex(str);
            if (index == -1) {
                return text.getSize();
            }
            String url = str.substring(index);
            FileConnection file = null;
            try {
                try {
                    try {
                        file = (FileConnection) Connector.open(encodeUrl(url), Connector.READ);
                        if (!file.exists()) {
                            log.error(new StringBuffer().append("No file ").append(url).toString());
                            int size = text.getSize();
                            if (file != null) {
                                try {
                                    file.close();
                                } catch (IOException e) {
                                }
                            }
                            return size;
                        }
                        int fsize = (int) file.fileSize();
                        if (file != null) {
                            try {
                                file.close();
                            } catch (IOException e2) {
                            }
                        }
                        return fsize;
                    } catch (IllegalArgumentException e3) {
                        int size2 = text.getSize();
                        if (file != null) {
                            try {
                                file.close();
                            } catch (IOException e4) {
                            }
                        }
                        return size2;
                    }
                } catch (ConnectionNotFoundException e5) {
                    log.warning(new StringBuffer().append("Failed to get file size ").append(url).toString());
                    if (file != null) {
                        try {
                            file.close();
                        } catch (IOException e6) {
                        }
                    }
                    // When the connector can't be found or access is refused, a fixed 51200 is
                    // returned instead of a measured size.
                    return 51200;
                } catch (IOException e7) {
                    int size3 = text.getSize();
                    if (file != null) {
                        try {
                            file.close();
                        } catch (IOException e8) {
                        }
                    }
                    return size3;
                } catch (SecurityException e9) {
                    log.warning(new StringBuffer().append("Not permitted to get file size ").append(url).toString());
                    if (file != null) {
                        try {
                            file.close();
                        } catch (IOException e10) {
                        }
                    }
                    return 51200;
                }
            } catch (Throwable th) {
                if (file != null) {
                    try {
                        file.close();
                    } catch (IOException e11) {
                    }
                }
                throw th;
            }
        } catch (IndexOutOfBoundsException e12) {
            // Out-of-range indexes raised while splitting the text fall back to the text's own
            // size.
            return text.getSize();
        }
    }

    /**
     * Reads and discards num bytes through buffer. It returns false if the stream ends first.
     * Example: num 1000 with a 256-byte buffer does 3 full reads and then 232 more; a full read
     * that returns only 200 adds 56 to that remainder.
     */
    public static boolean skipBytes(int num, byte[] buffer, InputStream in) throws IOException {
        log.finest(new StringBuffer().append("Skipping bytes: ").append(num).toString());
        int fullReads = num / buffer.length;
        int rest = num % buffer.length;
        while (fullReads-- > 0) {
            int numBytes = in.read(buffer);
            if (numBytes == -1) {
                return false;
            }
            // What a short read left is skipped with the rest
            rest += buffer.length - numBytes;
        }
        while (rest > 0) {
            int numBytes2 = in.read(buffer, 0, Math.min(rest, buffer.length));
            if (numBytes2 == -1) {
                return false;
            }
            rest -= numBytes2;
        }
        return true;
    }

    /**
     * Returns true when every attachment is already a file, or was written. An unsafe path or an
     * I/O failure marks the result false and moves on. A SecurityException stops the loop and is
     * rethrown.
     */
    public static boolean saveAttachments(Email email) throws SecurityException {
        Attachment[] attachments = email.getAttachments().toArray();
        if (attachments == null || attachments.length == 0) {
            return true;
        }
        boolean allOk = true;
        FileConnection file = null;
        OutputStream out = null;
        for (int i = 0; i < attachments.length; i++) {
            if (!isFile(attachments[i].getData())) {
                String filename = new StringBuffer().append(attachments[i].getDirectory().toString()).append(attachments[i].getName().toString()).toString();
                String fileUrl = new StringBuffer().append(getFolderUrl()).append(filename).toString();
                log.fine(new StringBuffer().append("FileUrl: ").append(fileUrl).toString());
                // Names built from directory plus name are checked so that no ".." segment can
                // climb out of the application folder.
                if (!staysInFolder(filename)) {
                    log.error(new StringBuffer().append("Attachment path leaves the application folder ").append(fileUrl).toString());
                    allOk = false;
                    continue;
                }
                try {
                    file = createFileConnection(fileUrl);
                    out = file.openOutputStream();
                    // The file is created or truncated by createFileConnection, so the attachment
                    // bytes replace any earlier content.
                    out.write(attachments[i].getData().getBytes());
                    // The attachment is pointed at the file only after the write succeeds.
                    attachments[i].setFileUrl(fileUrl);
                    log.info(new StringBuffer().append("Saved attachment ").append(fileUrl).toString());
                } catch (IOException e2) {
                    log.error(new StringBuffer().append("Failed to save to file ").append(e2).toString());
                    allOk = false;
                } catch (SecurityException e4) {
                    log.warning(new StringBuffer().append("Not permitted to save attachment ").append(fileUrl).toString());
                    throw e4;
                } finally {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e5) {
                        }
                    }
                    if (file != null) {
                        try {
                            file.close();
                        } catch (IOException e6) {
                        }
                    }
                }
            }
        }
        return allOk;
    }

    /**
     * Splits on both slash kinds and rejects any segment that is exactly "..". Example:
     * "docs/../x" fails, while "a..b/x" passes. The i == length step checks the final segment.
     */
    private static boolean staysInFolder(String path) {
        int start = 0;
        for (int i = 0; i <= path.length(); i++) {
            if (i == path.length() || path.charAt(i) == '/' || path.charAt(i) == '\\') {
                if (path.substring(start, i).equals("..")) {
                    return false;
                }
                start = i + 1;
            }
        }
        return true;
    }

    public static void serialize(ByteString text, DataOutputStream out) throws IOException {
        // Allocates a fresh 51200-byte copy buffer on each call.
        serializePossibleUrl(text, new byte[51200], out);
    }

    /**
     * Connection and delete errors reach the caller; the connection is closed either way.
     */
    public static void deleteFile(String urlText) throws IOException, SecurityException {
        FileConnection file = (FileConnection) Connector.open(encodeUrl(urlText), Connector.READ_WRITE);
        try {
            file.delete();
        } finally {
            file.close();
        }
    }

    /**
     * Creates or truncates the file and writes data in the platform default encoding. It returns
     * false on an I/O error, and logs and rethrows a SecurityException.
     */
    public static boolean saveToFile(String urlText, String data) throws SecurityException {
        FileConnection file = null;
        OutputStream out = null;
        boolean success = true;
        try {
            try {
                file = createFileConnection(urlText);
                log.fine(new StringBuffer().append("Saving data to file ").append(file.getURL()).toString());
                out = file.openOutputStream();
                out.write(data.getBytes());
                out.flush();
                out.close();
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                    }
                }
                if (file != null) {
                    try {
                        file.close();
                    } catch (IOException e2) {
                    }
                }
            } catch (IOException e3) {
                log.errorWithTrace("Failed to save to file", e3);
                success = false;
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e4) {
                    }
                }
                if (file != null) {
                    try {
                        file.close();
                    } catch (IOException e5) {
                    }
                }
            } catch (SecurityException e6) {
                log.errorWithTrace("No permission to save to file", e6);
                throw e6;
            }
        } catch (Throwable th) {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e7) {
                }
            }
            if (file != null) {
                try {
                    file.close();
                } catch (IOException e8) {
                }
            }
            throw th;
        }
        return success;
    }

    /**
     * Opens the URL read-write and makes sure an empty file exists there. An existing file is cut
     * to zero length. The caller owns the returned connection and must close it; it is closed here
     * only when setup fails.
     */
    public static FileConnection createFileConnection(String urlText) throws IOException {
        FileConnection file = (FileConnection) Connector.open(encodeUrl(urlText), Connector.READ_WRITE);
        try {
            if (!file.exists()) {
                file.create();
            } else {
                file.truncate(0L);
            }
        } catch (IOException e) {
            file.close();
            throw e;
        }
        return file;
    }

    /**
     * Percent-encodes each character that needsEncoding flags, one escape per UTF-8 byte. Example:
     * "a b" becomes "a%20b", and a two-byte character such as U+00E9 becomes two escapes.
     */
    public static String encodeUrl(String text) {
        StringBuffer sb = new StringBuffer();
        char[] cc = new char[1];
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (!needsEncoding(ch)) {
                sb.append(ch);
            } else {
                cc[0] = ch;
                byte[] data;
                try {
                    data = new String(cc).getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    log.error(new StringBuffer().append("Should never happen: ").append(e).toString());
                    sb.append('?');
                    continue;
                }
                for (int j = 0; j < data.length; j++) {
                    sb.append('%');
                    sb.append(HexUtil.toHexByte(data[j] & 255));
                }
            }
        }
        return sb.toString();
    }

    /**
     * Letters, digits and "/:-_.!~*'()" pass through. Everything else is escaped, including '%',
     * '?', '&' and space.
     */
    private static boolean needsEncoding(char ch) {
        return ((ch >= 'A' && ch <= 'Z') || ((ch >= 'a' && ch <= 'z') || ((ch >= '0' && ch <= '9') || "/:-_.!~*'()".indexOf(ch) != -1))) ? false : true;
    }

    /**
     * Unlike the getters, this always reruns createFolder, even after an earlier check.
     */
    public static boolean ensureFolder() throws SecurityException {
        return createFolder();
    }

    public static Logger getLogger() {
        return log;
    }
}
