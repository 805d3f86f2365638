package unnamed;

/**
 * Array comparisons: element by element, and in constant time for digests.
 */
public class ArrayUtil {
    /**
     * True if both are null, or both have the same length and equal elements.
     */
    public static boolean arraysEqual(Object[] a, Object[] b) {
        // The same reference, two nulls included, is equal without looking at the elements.
        if (a == b) {
            return true;
        }
        if (a == null || b == null || a.length != b.length) {
            return false;
        }
        for (int i = 0; i < a.length; i++) {
            // A null element matches only null; any other element is compared by its own equals.
            if (a[i] == null ? b[i] != null : !a[i].equals(b[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * True if both are null, or both have the same length and bytes.
     */
    public static boolean equals(byte[] a, byte[] b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null || a.length != b.length) {
            return false;
        }
        for (int i = 0; i < a.length; i++) {
            if (a[i] != b[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Like equals, but looks at every byte whatever differs, so the time taken does not tell
     * how much of a digest matched. A null digest matches nothing.
     */
    public static boolean digestsMatch(byte[] a, byte[] b) {
        // Unlike equals, two null digests do not match here.
        if (a == null || b == null || a.length != b.length) {
            return false;
        }
        int diff = 0;
        for (int i = 0; i < a.length; i++) {
            // Every byte is visited, with no early return; any differing byte leaves diff nonzero.
            diff |= a[i] ^ b[i];
        }
        return diff == 0;
    }
}
