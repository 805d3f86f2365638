// Stand-in for the JSR-75 PIM device API that MicroEmulator 2.0.4 lacks; only the members the client calls.
package javax.microedition.pim;

/**
 * One item of a PIM list: fields holding one or more values, each with attribute bits.
 */
public interface PIMItem {

    int ATTR_NONE = 0;

    int countValues(int field);

    int getAttributes(int field, int index);

    String getString(int field, int index);

    String[] getStringArray(int field, int index);
}
