/*
 * A single range check that throws IndexOutOfBoundsException naming all three values.
 */
package gesture;

public final class RangeChecks {
    private RangeChecks() {
    }

    /** Checks 0 <= from <= to <= length. */
    public static void checkRange(final int from, final int to, final int length) {
        // An empty range at the end passes: from 5, to 5, length 5 is accepted.
        if (from < 0 || to > length || from > to) {
            throw new IndexOutOfBoundsException("from: " + from + ", to: " + to + ", length: " + length);
        }
    }
}
