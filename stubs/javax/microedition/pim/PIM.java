// Stand-in for the JSR-75 PIM device API that MicroEmulator 2.0.4 lacks; only the members the client calls.
package javax.microedition.pim;

/**
 * Entry point to the device's PIM lists. This stand-in's instance reads the contact list from
 * the text file named by the system property "pim.contacts" (see TextFilePIM).
 */
public abstract class PIM {

    public static final int CONTACT_LIST = 1;

    public static final int READ_ONLY = 1;

    private static PIM instance;

    public static synchronized PIM getInstance() {
        if (instance == null) {
            instance = new TextFilePIM(System.getProperty("pim.contacts"));
        }
        return instance;
    }

    public abstract PIMList openPIMList(int pimListType, int mode) throws PIMException;
}
