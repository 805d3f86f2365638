package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Utility to handle list of flags
 */
public class FlagList {
    private static final Logger log = Logger.getInstance();
    public FlagList() {
    }
    public FlagList(String string) {
        flags = string != null ? string.trim() : null;
    }
    public void setFlags(String string) {
        flags = string != null ? string.trim() : null;
    }
    /**
     * A flag already present is not added again.
     */
    public void addFlag(String flag) {
        log.finest("Adding flag for: " + flag);
        if (hasFlag(flag)) {
            return;
        }
        flag = flag != null ? flag.trim() : null;
        flags = flags != null ? flags + " " + flag : flag;
    }
    public void removeFlag(String flag) {
        if (!hasFlag(flag)) {
            return;
        }
        flag = flag != null ? flag.trim() : "";
        log.finest("Removing '" + flag + "' from flagged stores: " + flags);
        // A flag equal to the whole list empties it instead of cutting out a substring.
        if (flag.equals(flags)) {
            flags = ""; // no flags remaining
            return;
        } else {
            // the flag's own token, not the same text inside a longer one
            final int i = (" " + flags + " ").indexOf(" " + flag + " ");
            String replacement = flags.substring(0, i).trim();
            // Adds 1 to skip the space after the flag; for "a b c" without "b", i is 2, j is 4 and
            // the result is "a c".
            final int j = i + flag.length() + 1; // skip trailing delimiter
            String rest = (j < flags.length()) ? flags.substring(j).trim() : "";
            // keep one delimiter between the remaining flags
            replacement += (replacement.length() > 0 && rest.length() > 0) ? " " + rest : rest;
            flags = replacement;
        }
        log.finer("Flagged after removal: " + flags);
    }
    public boolean hasFlag(String flag) {
        // A whole token must match, so "ab" does not hold the flag "a".
        return flags != null && flag != null && (" " + flags + " ").indexOf(" " + flag.trim() + " ") >= 0;
    }
    private void writeNullableString(String string,
            DataOutputStream outstream) throws IOException {
        outstream.writeBoolean(string != null);
        if (string != null) {
            outstream.writeUTF(string);
        }
    }
    public void writeTo(DataOutputStream outstream) throws IOException {
        writeNullableString(flags, outstream);
    }
    /**
     * A leading boolean tells whether a UTF string follows, which lets null survive a round trip.
     */
    private static String readNullableString(DataInputStream instream) throws IOException {
        return instream.readBoolean() ? instream.readUTF() : null;
    }
    public static FlagList read(DataInputStream instream) throws IOException {
        FlagList list = new FlagList();
        list.setFlags(readNullableString(instream));
        return list;
    }
    public String toString() {
        return flags;
    }
    /* Flag tokens separated by spaces */
    private String flags = null;
}
