// Stand-in for the JSR-75 PIM device API that MicroEmulator 2.0.4 lacks: the contact list it serves.
package javax.microedition.pim;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The stand-in's PIM: its contact list is read from a UTF-8 text file, one contact a line, fields
 * separated by ';': family name; given name; then any number of e-mail addresses (holding '@')
 * and phone numbers, a number optionally prefixed "home:", "mobile:" or "work:".
 * Example: {@code Smith;Ann;ann@example.org;mobile:+1 555 0100;work:555 0199}.
 * With no file named the list is empty.
 */
class TextFilePIM extends PIM {

    private final String path;

    TextFilePIM(String path) {
        this.path = path;
    }

    /**
     * The mode argument is ignored here, while JSR-75 throws IllegalArgumentException for an
     * invalid mode.
     */
    public PIMList openPIMList(int pimListType, int mode) throws PIMException {
        if (pimListType != CONTACT_LIST) {
            throw new PIMException("Only the contact list is available");
        }
        Vector contacts = new Vector();
        if (path != null) {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
                try {
                    String line;
                    while ((line = in.readLine()) != null) {
                        if (line.trim().length() > 0) {
                            contacts.addElement(new TextContact(line));
                        }
                    }
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                throw new PIMException("Cannot read contacts from " + path + ": " + e);
            }
        }
        return new TextContactList(contacts);
    }

    /** The contacts of one openPIMList call. */
    static class TextContactList implements ContactList {

        private final Vector contacts;

        TextContactList(Vector contacts) {
            this.contacts = contacts;
        }

        public Enumeration items(String matchingValue) throws PIMException {
            String match = matchingValue.toLowerCase();
            Vector found = new Vector();
            for (int i = 0; i < contacts.size(); i++) {
                TextContact c = (TextContact) contacts.elementAt(i);
                // This matches against the whole file line, separators and "mobile:"-style
                // prefixes included, where JSR-75 matches field values only.
                if (c.line.toLowerCase().indexOf(match) >= 0) {
                    found.addElement(c);
                }
            }
            return found.elements();
        }

        /**
         * This does nothing, so the list stays usable, whereas JSR-75 makes later calls on a
         * closed list throw PIMException.
         */
        public void close() {
        }
    }

    /** One contact parsed from a line of the file. */
    static class TextContact implements Contact {

        final String line;

        private final String[] name = new String[5];

        private final Vector emails = new Vector();

        private final Vector numbers = new Vector();

        private final Vector numberAttributes = new Vector();

        TextContact(String line) {
            this.line = line;
            String[] fields = line.split(";");
            for (int i = 0; i < fields.length; i++) {
                String f = fields[i].trim();
                if (i < 2) {
                    name[i == 0 ? NAME_FAMILY : NAME_GIVEN] = f.length() > 0 ? f : null;
                } else if (f.indexOf('@') >= 0) {
                    emails.addElement(f);
                } else if (f.length() > 0) {
                    int attr = ATTR_NONE;
                    if (f.startsWith("home:")) {
                        attr = ATTR_HOME;
                    } else if (f.startsWith("mobile:")) {
                        attr = ATTR_MOBILE;
                    } else if (f.startsWith("work:")) {
                        attr = ATTR_WORK;
                    }
                    numbers.addElement(attr == ATTR_NONE ? f : f.substring(f.indexOf(':') + 1).trim());
                    numberAttributes.addElement(new Integer(attr));
                }
            }
        }

        private Vector values(int field) {
            if (field == EMAIL) {
                return emails;
            } else if (field == TEL) {
                return numbers;
            }
            throw new IllegalArgumentException("Unsupported field " + field);
        }

        public int countValues(int field) {
            return field == NAME ? 1 : values(field).size();
        }

        public int getAttributes(int field, int index) {
            return field == TEL ? ((Integer) numberAttributes.elementAt(index)).intValue() : ATTR_NONE;
        }

        public String getString(int field, int index) {
            return (String) values(field).elementAt(index);
        }

        public String[] getStringArray(int field, int index) {
            if (field != NAME || index != 0) {
                throw new IllegalArgumentException("Unsupported field " + field);
            }
            return name;
        }
    }
}
