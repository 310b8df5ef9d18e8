/*
 * Clamps value into [lower, upper], with upper passed first: clamp(5, 3, 0) is 3.
 */
package app.recovery;

public abstract class MathUtilsKt {
    public static final int clamp(int value, int upper, int lower) { return Math.min(Math.max(value, lower), upper); }
}
