/*
 * Describes a mailbox folder by its type byte and its record filter.
 */
package unnamed;

import javax.microedition.rms.RecordFilter;

public interface MailboxFolder
{
    static final String[] folderNames = { "Inbox", "Drafts", "Outbox" };

    byte getType();

    RecordFilter getFilter();
}
