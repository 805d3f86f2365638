// Stand-in for the JSR-75 PIM device API that MicroEmulator 2.0.4 lacks; only the members the client calls.
package javax.microedition.pim;

/**
 * A PIM list whose items are Contacts.
 */
public interface ContactList extends PIMList {
}
