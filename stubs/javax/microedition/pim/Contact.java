// Stand-in for the JSR-75 PIM device API that MicroEmulator 2.0.4 lacks; only the members the client calls.
package javax.microedition.pim;

/**
 * A phone book entry.
 */
public interface Contact extends PIMItem {

    int EMAIL = 103;

    int NAME = 106;

    int TEL = 115;

    int NAME_FAMILY = 0;

    int NAME_GIVEN = 1;

    int ATTR_HOME = 8;

    int ATTR_MOBILE = 16;

    int ATTR_OTHER = 32;

    int ATTR_PREFERRED = 128;

    int ATTR_WORK = 512;
}
