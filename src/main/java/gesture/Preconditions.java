/*
 * Argument checks that throw at once and otherwise return the checked value where there is one, so
 * a check can sit inside an assignment. checkRange passes the work on to RangeChecks.
 */
package gesture;

/**
 * Argument checks that throw at once.
 */
public final class Preconditions {
    private Preconditions() {
    }

    public static <T> T checkNotNull(final T o) {
        if (o == null) {
            throw new NullPointerException();
        }
        return o;
    }

    public static <T> T checkNotNull(final T o, final Object message) {
        if (o == null) {
            // String.valueOf turns a null message into "null" instead of failing.
            throw new NullPointerException(String.valueOf(message));
        }
        return o;
    }

    public static <T> T requireNonNull(final T o) {
        return checkNotNull(o);
    }

    public static void checkArgument(final boolean expression) {
        if (!expression) {
            throw new IllegalArgumentException();
        }
    }

    public static int checkNonNegative(final int value, final String message) {
        // Zero passes; only negative values throw.
        if (value < 0) {
            throw new IllegalArgumentException(message);
        }
        return value;
    }

    public static int checkResourceId(final int resId) {
        // 0 is rejected because Android never uses it as a resource id.
        if (resId == 0) {
            throw new IllegalArgumentException("Invalid resource id");
        }
        return resId;
    }

    /** Checks that start..end is a range inside 0..length. */
    public static void checkRange(final int start, final int end, final int length) {
        RangeChecks.checkRange(start, end, length);
    }
}
