/*
 * Finds device contacts whose first two name elements start with a search string and returns them
 * as ContactRecord objects, using the J2ME PIM API. One shared instance comes from getInstance,
 * and its constructor sets FeatureFlags.enabled when the platform reports a PIM version. search
 * goes through searchContacts, which rejects blank input, runs collectMatches and turns an empty
 * result or any failure into a PIMException. collectMatches opens the contact list read-only and
 * lets the platform pre-filter by the search string. It then checks names itself, gathers phone
 * numbers into fixed slots plus the first email, and closes the list in a finally block.
 */
package unnamed;

import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMItem;

/**
 * Singleton: the constructor is private, and callers share the one instance held in the static
 * field.
 */
public class ContactSearcher{
    /**
     * Stays null until the first getInstance call creates the instance.
     */
    private static ContactSearcher instance = null;
    private final Logger logger = Logger.getInstance();

    /**
     * Tested in this order against each TEL value. A value carrying several attributes is written
     * into every matching slot, so a MOBILE|PREFERRED number fills both slot 1 and slot 0.
     */
    private static final int[] attributeMasks = {Contact.ATTR_HOME, Contact.ATTR_MOBILE, Contact.ATTR_OTHER, Contact.ATTR_PREFERRED, Contact.ATTR_WORK};


    private ContactSearcher() {
      
        // JSR 75 platforms set this property. When it is null the flag is left untouched.
        final String pimVersion=System.getProperty("microedition.pim.version");
        if(pimVersion!=null){
            logger.info("PIM version "+pimVersion+" is available");
            FeatureFlags.enabled=true;
        }
    }

    /**
     * Synchronized so that two threads making the first call cannot each build an instance.
     */
    public static synchronized ContactSearcher getInstance() {
        if (instance == null) {
            instance = new ContactSearcher();
        }
        return instance;
    }


    /**
     * Passes true for requiresEmailAddress, so contacts without any email value are never returned
     * from here.
     */
    public Vector search(String search) throws PIMException {
        return searchContacts(search, true);

    }

    private Vector searchContacts(String search, boolean requiresEmailAddress) throws PIMException {

        // A string of only spaces trims to length 0 and is rejected before the contact list is
        // opened.
        if (search == null || search.trim().length() == 0) {
            throw new PIMException( "Search string is empty");
        }

        try {
            Vector searchResults = collectMatches(
                    search,
                    requiresEmailAddress,
                    false);

            // The dump runs only when the level is exactly 500; any other level skips it.
            if (Logger.getInstance().getLevel() == 500) {
                Logger.getInstance().fine("Search results for '" + search + "': " + searchResults);
            }
            // An empty result is reported as an exception, so callers never receive an empty
            // Vector.
            if (searchResults == null || searchResults.size() == 0) {
                throw new PIMException( "No contact found matching '" + search + "'.");
            }
            return searchResults;
        } catch (Throwable t) {
            if (t instanceof PIMException) {
                throw (PIMException) t;
            } else {
                throw new PIMException( "Error during search");
            }
        }
    }

    /**
     * Returns every matching contact, or throws when there are more than 40. The optional timeLine
     * collects every scanned name when the level is 400 or lower, and it is logged in the finally
     * block.
     */
    private Vector collectMatches(String search, boolean requiresEmailAddress,
                                  boolean requiresPhoneNumber)
            throws PIMException {
        long time=0;
        Vector searchResults = new Vector();
        // Trimmed here as well, so " ann " is compared as "ann".
        search = search.trim();
        ContactList contactList = null;
        StringBuffer timeLine = null;
        if (Logger.getInstance().getLevel() >= 400) {
            // timeLine is created only under this level test; every later use repeats the same
            // test.
            timeLine = new StringBuffer();
        }
        Enumeration contacts;
        Contact contact;
        String name;

        try {
            if (Logger.getInstance().getLevel() >= 400) {
                time=System.currentTimeMillis();
            }
            contactList = openContactList(PIM.READ_ONLY);
            // items(String) lets the PIM implementation pre-filter on any field. The prefix test
            // below narrows the result to names.
            contacts = contactList.items(search);
            if (Logger.getInstance().getLevel() >= 400){
                logger.finer("Listed contact in "+(System.currentTimeMillis()-time)+" ms.");
            }

            while (contacts.hasMoreElements()) {
                contact = (Contact) contacts.nextElement();
                // A contact without a name value has no name to match, and reading it would throw.
                if (contact.countValues(Contact.NAME) == 0) {
                    continue;
                }
                String[] nc = contact.getStringArray(Contact.NAME, 0);
                name = formatName(nc);
                String[] phone = null;
                String email = null;

                if (Logger.getInstance().getLevel() >= 400) {
                    timeLine.append(name);
                }

                // Case-insensitive prefix test: "jo" matches "Jones" or "John" but not "Mary-Jo".
                // Non-matching contacts only add their name to timeLine.
                if ((nc[0] != null && nc[0].toLowerCase().startsWith(search.toLowerCase())) ||
                        (nc[1] != null && nc[1].toLowerCase().startsWith(search.toLowerCase()))) {

                    if (Logger.getInstance().getLevel() >= 400) {
                        time=System.currentTimeMillis();
                    }
                    int numPhoneValues = contact.countValues(Contact.TEL);
                    // Slot 0 takes numbers with no attribute, ATTR_OTHER or ATTR_PREFERRED; slot 1
                    // takes mobile, 2 work and 3 home. An empty string marks a missing kind.
                    phone = new String[4];
                    phone[0] = "";
                    phone[1] = "";
                    phone[2] = "";
                    phone[3] = "";


                    // When two numbers share an attribute, the later one overwrites the slot, so
                    // the last one wins.
                    for (int idx = 0; idx < numPhoneValues; ++idx) {
                        int attr = contact.getAttributes(Contact.TEL, idx);

                        if (attr == PIMItem.ATTR_NONE) {
                            phone[maskToIndex(PIMItem.ATTR_NONE)] = contact.getString(Contact.TEL, idx);
                        } else {
                            for (int mi = 0; mi < attributeMasks.length; ++mi) {
                                // Requires every bit of the mask to be set, not just an overlap.
                                if ((attr & attributeMasks[mi]) == attributeMasks[mi]) {
                                    phone[maskToIndex(attributeMasks[mi])] = contact.getString(Contact.TEL, idx);
                                }
                            }
                        }
                    }
                    if (Logger.getInstance().getLevel() >= 400) {
                        Logger.getInstance().finer("Got phone number in "+(System.currentTimeMillis()-time)+" ms.");
                    }
                    if (Logger.getInstance().getLevel() >= 400) {
                        time=System.currentTimeMillis();
                    }
                    int numEmailValues = contact.countValues(Contact.EMAIL);

                    // Keeps the first non-null address. If there are none, email stays null.
                    for (int i = 0; i < numEmailValues; ++i) {
                        email = contact.getString(Contact.EMAIL, i);
                        if (email != null) {
                            break;
                        }
                    }
                    if (Logger.getInstance().getLevel() >= 400) {
                        Logger.getInstance().finer("Got email address in "+(System.currentTimeMillis()-time)+" ms.");
                    }

                    // With requiresEmailAddress true, a contact with no usable email is skipped
                    // and logged at FINE.
                    if (email != null ||
                            !requiresEmailAddress) {
                        if (phone != null ||
                                !requiresPhoneNumber) {
                            // Built with id -1 and the current time.
                            ContactRecord cr = new ContactRecord(
                                    -1,
                                    name,
                                    phone,
                                    email,
                                    new Date());
                            searchResults.addElement(cr);
                            if (Logger.getInstance().getLevel() >= 400) {
                                timeLine.append(" [match!]");
                            }
                        } else {
                            Logger.getInstance().fine("No phone number for " + name + ". Skipping.");
                            continue;
                        }
                    } else {
                        Logger.getInstance().fine("No email address for " + name + ". Skipping.");
                        continue;
                    }
                }

                if (Logger.getInstance().getLevel() >= 400) {
                    timeLine.append(", ");
                }
            }
            // The limit is checked only after the whole scan. With 41 matches the method throws,
            // and the finally block still closes the list.
            if (searchResults.size() > 40) {
                throw new PIMException("too many contacts");
            }

        } finally {
            // A failure while closing is swallowed, so it cannot replace an exception already
            // leaving the try block.
            try {

                if (Logger.getInstance().getLevel() >= 400) {
                    logger.finer("Searching for '" + search + "': " + timeLine.toString());
                }
                if (contactList != null) {
                    contactList.close();
                }
            } catch (PIMException ex) {

            }
        }
        return searchResults;
    }

    /**
     * When the "nameFormat" string is "firstlast", given "Ann" and family "Lee" give "Ann Lee";
     * otherwise they give "Lee, Ann". The separator appears only if both parts exist, and a name
     * with neither part becomes "(unnamed)".
     */
    private String formatName(String[] nc) {
        StringBuffer buf = new StringBuffer();

        if ("firstlast".equalsIgnoreCase(LocalizedStrings.getString("nameFormat"))) {
            buf.append((nc[Contact.NAME_GIVEN] != null ? nc[Contact.NAME_GIVEN] : ""));
            buf.append((nc[Contact.NAME_FAMILY] != null && nc[Contact.NAME_GIVEN] != null ? " " : ""));
            buf.append((nc[Contact.NAME_FAMILY] != null ? nc[Contact.NAME_FAMILY] : ""));
        } else {
            buf.append((nc[Contact.NAME_FAMILY] != null ? nc[Contact.NAME_FAMILY] : ""));
            buf.append((nc[Contact.NAME_FAMILY] != null && nc[Contact.NAME_GIVEN] != null ? ", " : ""));
            buf.append((nc[Contact.NAME_GIVEN] != null ? nc[Contact.NAME_GIVEN] : ""));
        }
        if (buf.length() == 0) {
            buf.append("(unnamed)");
        }
        return buf.toString();
    }

    private ContactList openContactList(int which) throws PIMException {
        // which is a PIM access mode such as PIM.READ_ONLY.
        return (ContactList) PIM.getInstance().openPIMList(PIM.CONTACT_LIST, which);
    }

    // Maps a phone attribute to its slot in the phone number array
    private int maskToIndex(int mask) {
        // ATTR_NONE, ATTR_OTHER and ATTR_PREFERRED reach the default and share slot 0.
        switch (mask) {
            case Contact.ATTR_HOME:
                return 3;
            case Contact.ATTR_MOBILE:
                return 1;
            case Contact.EMAIL:
                return 4;
            case Contact.ATTR_WORK:
                return 2;
        }
        return 0;
    }
}
