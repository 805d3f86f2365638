package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An e-mail attachment on the wire: directory, name and extension (byte strings; the file name
 * is name + extension, saved under directory), the declared size (int) and the content (byte
 * string). The short form sends the content empty; a received attachment whose content bytes
 * are null has not been loaded yet.
 */
public class Attachment {
    private ByteString directory;
    private ByteString name;
    private ByteString extension;
    private int size;
    private ByteString data;

    public Attachment(ByteString directory, ByteString name, ByteString extension, int size,
            ByteString data) {
        this.directory = directory;
        this.name = name;
        this.extension = extension;
        this.size = size;
        this.data = data;
    }

    /**
     * Reads the fields in the order writeTo writes them; changing one side means changing the
     * other.
     */
    public Attachment(DataInputStream in) throws IOException {
        directory = new ByteString(in);
        name = new ByteString(in);
        extension = new ByteString(in);
        size = in.readInt();
        data = new ByteString(in);
    }

    public void writeTo(DataOutputStream out) throws IOException {
        writeTo(out, true);
    }

    /**
     * Without withData the content is sent as an empty byte string.
     */
    public void writeTo(DataOutputStream out, boolean withData) throws IOException {
        directory.writeTo(out);
        name.writeTo(out);
        extension.writeTo(out);
        out.writeInt(size);
        if (withData) {
            data.writeTo(out);
        } else {
            // The content field is still written, as a zero int, so the reader finds every field
            // in order.
            out.writeInt(0);
        }
    }

    public int getSerializedSize() {
        // The 4 counts the int size field. The content is measured by FileStorage.fileSizeOf, not
        // by data.getSize().
        return directory.getSize() + name.getSize() + extension.getSize() + 4
                + FileStorage.fileSizeOf(data);
    }

    /**
     * With compressed set, the content is written through FileStorage, which sends a saved
     * file's bytes in place of its URL.
     */
    public void setCompressed(boolean compressed) {
        data.setCustomWrite(compressed);
    }

    public ByteString getDirectory() {
        return directory;
    }

    public ByteString getName() {
        return name;
    }

    /** The extension, as MessageEntry reads it for an attachment row. */
    public ByteString getExtension() {
        return extension;
    }

    public int getSize() {
        return size;
    }

    public ByteString getData() {
        return data;
    }

    /**
     * This attachment without its content: what a row of a large message refers to, loaded
     * later.
     */
    public Attachment getPart() {
        // A new empty ByteString, so the part never shares this attachment's content.
        return new Attachment(directory, name, extension, size, new ByteString());
    }

    /**
     * After the content was saved to a file, the content becomes that file's URL.
     */
    public void setFileUrl(String fileUrl) {
        // size is left unchanged, so it still gives the content's size, not the URL's length.
        data = new ByteString(fileUrl);
    }

    public boolean equals(Object o) {
        if (!(o instanceof Attachment)) {
            return false;
        }
        Attachment other = (Attachment) o;
        return size == other.size && directory.equals(other.directory) && name.equals(other.name)
                && extension.equals(other.extension) && data.equals(other.data);
    }

    public int hashCode() {
        // Only size is hashed: equal attachments have equal sizes, so this agrees with equals.
        return size;
    }

    public String toString() {
        return new StringBuffer().append(directory).append(name).append(extension).append(" (")
                .append(size).append(" bytes)").toString();
    }
}
