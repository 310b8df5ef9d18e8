/*
 * Exposes static minOf, maxOf, coerceIn, toProgression and toRange overloads for int and long
 * values. Each method passes its arguments unchanged to the same-named static method of
 * RangeFunctions, which this class extends. It returns that result with no checks of its own.
 */
package app.range;

public abstract class RangesKt extends RangeFunctions {
    public static int minOf(final int a, final int b) {
        return RangeFunctions.minOf(a, b);
    }

    public static long minOf(final long a, final long b) {
        return RangeFunctions.minOf(a, b);
    }

    public static int maxOf(final int a, final int b) {
        return RangeFunctions.maxOf(a, b);
    }

    public static long maxOf(final long a, final long b) {
        return RangeFunctions.maxOf(a, b);
    }

    public static int coerceIn(final int value, final int minimumValue, final int maximumValue) {
        return RangeFunctions.coerceIn(value, minimumValue, maximumValue);
    }

    /**
     * Takes the bounds from the given ClosedRange instead of two ints.
     */
    public static int coerceIn(final int value, final ClosedRange range) {
        return RangeFunctions.coerceIn(value, range);
    }

    public static IntProgression toProgression(final int value, final int end) {
        return RangeFunctions.toProgression(value, end);
    }

    public static IntRange toRange(final int value, final int other) {
        return RangeFunctions.toRange(value, other);
    }
}
