/*
 * Represents one attachment of a stored message, located by account, message id and position. The
 * attachment is loaded lazily: loadAttachment fetches the message body through fetchBody and
 * caches the entry at index. getModel, loadAll and isAvailable all build on that cache. With fetch
 * mode 1, any load that finds no cached attachment throws RangeException. Description, size and
 * MIME type come only from the name, extension and size given at construction.
 */
package unnamed;

public class AttachmentItem extends BaseElement {
    private final Logger log = Logger.getInstance();
    private final ByteString name;
    private final ByteString extension;
    private final int size;
    private final AppContext mailbox;
    private final int localId;
    /**
     * Position within the fetched message's attachment array; it is checked against that array's
     * bounds only when loaded.
     */
    private final int index;
    /**
     * Null until loadAttachment fills it, unless the constructor was given one.
     */
    private Attachment attachment;

    public AttachmentItem(AppContext account, int messageId, int index,
            int heldSize, int sizeEstimate, Attachment att, ByteString name,
            ByteString extension, int size, int fetchMode) {
        super(account, messageId, heldSize, sizeEstimate, fetchMode);
        this.mailbox = account;
        this.localId = messageId;
        this.index = index;
        this.attachment = att;
        this.name = name;
        this.extension = extension;
        this.size = size;
    }
    public StreamConnection getModel() {
        try {
            // Loads the attachment or reuses the cached one; on failure the warning is logged and
            // null is returned instead of a stream.
            loadAttachment(false, false);
        } catch (AppException e) {
            log.warningWithTrace("failed to create stream", e);
            return null;
        }
        ByteString content = attachment.getData();
        // True only when the held bytes match the declared size; for example, 2048 bytes of a
        // 4096-byte attachment gives false.
        final boolean allLoaded = content.getDataLength() == size;

        return StreamFactory.create(content, allLoaded);
    }
    public Email fetchBody(final boolean force, final boolean deleteMedia)
            throws AppException {
        // Fetch mode 1 (a large message, or one the client may not store) always throws
        // RangeException; others fetch the Email.
        switch (fetchMode) {
        case 1:
            throw new RangeException(sizeEstimate, 1024 * 1024);
        default:
            // Without deleteMedia the account fetches the email using listener and heldSize. With
            // it, the message is taken from the stored entry found by the header's store and entry
            // keys. force plays no part here.
            if (!deleteMedia) {
                return mailbox.fetchEmail(listener, heldSize, true);
            }
            return ((MessageEntry) mailbox.findEntry(
                    listener.getHeader().getStoreKey(), listener
                            .getHeader().getEntryKey()))
                    .getMessage();
        }
    }
    public int getSize() {
        return size;
    }
    private Attachment loadAttachment(final boolean force,
            final boolean deleteMedia) throws AppException {
        // The body is fetched again only when forced or when nothing is cached; otherwise the
        // cached attachment is returned unchanged.
        if (force || attachment == null) {

            AttachmentList attachments = fetchBody(force,
                    deleteMedia).getAttachments();
            log.fine("Got attachment list: "
                    + attachments);
            final Attachment[] localAttachments = attachments
                    .getAttachments();
            // An index outside the fetched array is logged and raised as AppException rather than
            // an array error.
            if (index < 0 || index >= localAttachments.length) {
                log.error("Invalid attachment index: "
                        + index + " out of "
                        + localAttachments.length);
                throw new AppException("Invalid attachment index");
            }
            attachment = localAttachments[index];
        }
        return attachment;
    }
    public int getEmailId() {
        return super.listener.getHeader().getEmailId();
    }
    public String getDescription() {
        return String.valueOf(name) + String.valueOf(extension);
    }
    public String getMimeType() {
        final String ext = String.valueOf(extension);
        String mimeType = MimeTypes.getMimeType(ext);
        // When the extension is not known, the name's text from its last dot onward is tried;
        // "report.pdf" looks up ".pdf". With no dot the result stays null.
        if (mimeType == null) {
            int pointAt = String.valueOf(name).lastIndexOf('.');
            if (pointAt != -1) {
                mimeType = MimeTypes
                        .getMimeType(String.valueOf(name).substring(pointAt));
            }
        }
        log.fine("Extension = " + ext + ", MIME type = " + mimeType);

        return mimeType;
    }
    public static AttachmentList loadAll(MessagePart[] elements,
            boolean deleteMedia) throws AppException {
        Attachment[] content = new Attachment[elements.length];
        for (int i = 0; i < content.length; i++) {
            // Each element must be an AttachmentItem or the cast fails; each is loaded without
            // forcing, so cached attachments are reused.
            final AttachmentItem item = (AttachmentItem) elements[i];
            content[i] = item.loadAttachment(false, deleteMedia);
        }
        return new AttachmentList(content);
    }
    public boolean isAvailable(int threshold) {
        try {
            // A cached attachment counts as available without asking the account; an AppException
            // from the account gives false.
            return attachment != null
                    || mailbox.isAvailable(localId, threshold);
        } catch (AppException e) {
            return false;
        }
    }
    public Email toPacket() { return null; }
    public String toString() {
        String separator = "  ";
        StringBuffer buffer = new StringBuffer(1000);
        buffer.append("type=").append(extension).append(separator);
        buffer.append("fileName=").append(name).append(separator);
        buffer.append("size=").append(size).append(separator);
        buffer.append("localId=").append(localId).append(separator);
        buffer.append("index=").append(index).append(separator);
        buffer.append("attachment=").append(attachment);
        return buffer.toString();
    }
}
