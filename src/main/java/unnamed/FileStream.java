/*
 * Exposes one file URL as a StreamConnection. The FileConnection is opened lazily in the given
 * mode, and one input stream and one output stream are cached for reuse. A permission failure
 * caches a placeholder stream from StreamFactory, so later calls get the same refusal. An I/O
 * failure resets all state so the next call opens everything again. writeBlock places data at byte
 * offsets, padding with zeros up to the offset. close releases resources but keeps the references,
 * while reset also drops them.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.ConnectionClosedException;
import javax.microedition.io.file.FileConnection;

public class FileStream implements StreamConnection {
    private final String url;
    /**
     * Connector access mode used for every open here; it also indexes modeNames in log text.
     */
    private final int mode;
    private InputStream inputStream = null;
    private OutputStream outputStream = null;
    private FileConnection connection = null;
    private Logger log = Logger.getInstance();

    public FileStream(String url, int mode) {
        this.url = url;
        this.mode = mode;
    }

    /**
     * Returns the cached input stream when there is one. It returns null after an I/O failure, and
     * a denied placeholder after a permission failure.
     */
    @Override // unnamed.StreamConnection
    public InputStream openInputStream() {
        if (this.inputStream != null) {
            return this.inputStream;
        }
        try {
            if (this.connection == null) {
                this.connection = (FileConnection) Connector.open(FileStorage.encodeUrl(this.url), this.mode);
            }
            this.inputStream = this.connection.openInputStream();
        } catch (IOException e) {
            this.log.errorWithTrace(new StringBuffer().append("Failed to open ").append(this.url).append(" for ").append(modeNames[this.mode]).toString(), e);
            reset();
        } catch (SecurityException e2) {
            this.log.warn(new StringBuffer().append("No permission to open ").append(this.url).append(" for ").append(modeNames[this.mode]).toString());
            close();
            this.connection = null;
            // The placeholder is cached with no connection, so isOpen reports false from now on.
            this.inputStream = StreamFactory.deniedInput("notAllowedtoRead");
            return this.inputStream;
        }
        if (this.inputStream == null) {
            this.log.finest(new StringBuffer().append("No FileStream to return for ").append(this.url).toString());
        } else {
            this.log.finest(new StringBuffer().append("Returning FileStream ").append(this.url).toString());
        }
        return this.inputStream;
    }

    @Override // unnamed.StreamConnection
    public OutputStream openOutputStream() {
        if (this.outputStream != null) {
            return this.outputStream;
        }
        try {
            if (this.connection == null) {
                // This path opens the URL as given, without encodeUrl.
                this.connection = (FileConnection) Connector.open(this.url, this.mode);
            }
            if (!this.connection.exists()) {
                // The file is created first because openOutputStream needs an existing file.
                this.connection.create();
            }
            this.outputStream = this.connection.openOutputStream();
        } catch (IOException e) {
            this.log.errorWithTrace(new StringBuffer().append("Failed to open ").append(this.url).append(" for ").append(modeNames[this.mode]).toString(), e);
            reset();
            // Writes to it fail with an I/O error; the next open tries again
            return StreamFactory.deniedOutput();
        } catch (SecurityException e2) {
            this.log.warn(new StringBuffer().append("No permission to open ").append(this.url).append(" for ").append(modeNames[this.mode]).toString());
            close();
            this.connection = null;
            this.outputStream = StreamFactory.deniedOutput();
        }
        return this.outputStream;
    }

    /**
     * Writes offset zero bytes and then data through the cached output stream. Example: an offset
     * of 50 writes 50 zeros first; an offset of zero or less writes none.
     */
    private void writePadded(byte[] data, long offset) throws IOException {
        OutputStream out = openOutputStream();
        for (int i = 0; i < offset; i++) {
            out.write(0);
        }
        out.write(data);
        out.flush();
    }

    /**
     * Refuses to write while a denied placeholder is cached. Failures return false: an I/O error
     * resets, and a permission error caches a denied output.
     */
    @Override // unnamed.StreamConnection
    public boolean writeBlock(byte[] data, long offset) {
        if (!isOpen()) {
            return false;
        }
        this.log.finest(new StringBuffer().append("Adding at offset ").append(offset).toString());
        try {
            if (this.connection == null) {
                this.connection = (FileConnection) Connector.open(this.url, this.mode);
            }
            long size = this.connection.exists() ? this.connection.fileSize() : 0L;
            // Example: for a 100-byte file, a block at 150 opens the stream at 100 and pads 50
            // zeros, while a block at 40 opens it at 40 with no padding. With an empty or missing
            // file, openOutputStream starts at the beginning and pads the full offset.
            if (this.outputStream == null && size > 0) {
                // A new stream starts at the block, or at the end of a shorter file, not at the
                // file's start; the padding counts from there
                size = Math.min(offset, size);
                this.outputStream = this.connection.openOutputStream(size);
            }
            this.log.fine(new StringBuffer().append("size: ").append(size).toString());
            try {
                // When a stream was already open, size is the whole file length, so offset - size
                // can be negative and no padding is written.
                writePadded(data, offset - size);
                return true;
            } catch (ConnectionClosedException e) {
                this.log.fine("Connection closed, resetting");
                // reset drops the connection, so the single retry reopens it through
                // openOutputStream.
                reset();
                try {
                    writePadded(data, offset - size);
                    return true;
                } catch (ConnectionClosedException e2) {
                    this.log.error("Resetting did not help, bailing out");
                    close();
                    this.outputStream = StreamFactory.deniedOutput();
                    return false;
                }
            }
        } catch (IOException e3) {
            this.log.errorWithTrace(new StringBuffer().append("Failed to write to file ").append(this.url).toString(), e3);
            reset();
            return false;
        } catch (SecurityException e4) {
            this.log.warn(new StringBuffer().append("No permission to write to ").append(this.url).toString());
            reset();
            this.outputStream = StreamFactory.deniedOutput();
            return false;
        }
    }

    @Override // unnamed.StreamConnection
    public boolean isOpen() {
        // True before anything is opened, or while a connection is held; false once only a
        // placeholder stream remains.
        return (this.outputStream == null && this.inputStream == null) || this.connection != null;
    }

    @Override // unnamed.StreamConnection
    public int getSize() {
        try {
            return this.connection == null ? -1 : (int) this.connection.fileSize();
        } catch (IOException e) {
            this.log.error(e);
            return -1;
        }
    }

    @Override // unnamed.StreamConnection
    public void reset() {
        close();
        this.inputStream = null;
        this.outputStream = null;
        this.connection = null;
    }

    @Override // unnamed.StreamConnection
    public void close() {
        if (this.inputStream != null) {
            try {
                this.inputStream.close();
            } catch (IOException e) {
            }
        }
        if (this.outputStream != null) {
            try {
                this.outputStream.close();
            } catch (IOException e2) {
            }
        }
        if (this.connection != null) {
            try {
                this.connection.close();
            } catch (IOException e3) {
            }
        }
        this.log.finest(new StringBuffer().append("stream for ").append(this.url).append(" closed").toString());
    }

    @Override // unnamed.StreamConnection
    public void destroy() {
        try {
            if (this.connection == null || !this.connection.isOpen()) {
                this.connection = (FileConnection) Connector.open(this.url, Connector.WRITE);
            }
            this.connection.delete();
        } catch (IOException e2) {
            Logger.getInstance().warningWithTrace(new StringBuffer().append("Failed to destroy file stream ").append(this.url).toString(), e2);
        } catch (SecurityException e) {
            this.log.warn(new StringBuffer().append("No permission to destroy ").append(this.url).toString());
        }
        reset();
    }

    public String toString() {
        StringBuffer sb = new StringBuffer(200);
        sb.append("FileStream").append("  ");
        sb.append("URL=").append(this.url);
        sb.append("  ");
        sb.append("mode=").append(modeNames[this.mode]);
        sb.append("  ");
        return sb.toString();
    }
}
