// Stand-in for Guava's Preconditions under the name app.util.list uses: index checks.
package app.util.list;

public final class Checks {
    /** Throws unless 0 <= index < size. */
    public static void checkIndex(int index, int size) {
        // A negative size is not rejected separately here; Guava throws IllegalArgumentException
        // for it.
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException("index (" + index + ") must be in [0, " + size + ")");
        }
    }

    /** Throws unless 0 <= start <= end <= size. */
    public static void checkRange(int start, int end, int size) {
        if (start < 0 || end > size || start > end) {
            throw new IndexOutOfBoundsException("range [" + start + ", " + end + ") must be within [0, " + size + "]");
        }
    }

    /** The message for a position outside [0, size]. */
    public static String indexMessage(int index, int size, String desc) {
        return desc + " (" + index + ") must be in [0, " + size + "]";
    }
}
