/*
 * Represents a closed int range as a progression with step 1 that also implements ClosedRange with
 * boxed bounds. Emptiness reduces to first above last, and contains tests both inclusive bounds.
 * equals, hashCode and toString ignore the step since it is always 1. A shared empty instance is
 * reachable through getEmpty or the companion.
 */
package app.range;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * An range of values of type Int.
 */
public final class IntRange extends IntProgression implements ClosedRange {
    public static final Companion COMPANION2 = new Companion(null);
    /**
     * 1..0 is empty because its first element exceeds its last.
     */
    private static final IntRange EMPTY = new IntRange(1, 0);

    public static final IntRange getEmpty() {
        return EMPTY;
    }

    /**
     * Inclusive at both ends: 1..3 contains 1 and 3 but not 4, and the empty 1..0 contains no
     * value since none is both at least 1 and at most 0.
     */
    public boolean contains(final int value) {
        return this.getFirst() <= value && value <= this.getLast();
    }

    @Override
    public Integer getEndInclusive() {
        return Integer.valueOf(this.getLast());
    }

    @Override
    public Integer getStart() {
        return Integer.valueOf(this.getFirst());
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(final DefaultConstructorMarker marker) {
            this();
        }

        public final IntRange getEmpty() {
            return IntRange.getEmpty();
        }
    }

    /**
     * Checks is this range instance is empty.
     */
    @Override
    public boolean isEmpty() {
        // With a step of 1 this matches the ascending test in IntProgression.
        return this.getFirst() > this.getLast();
    }

    @Override
    public boolean equals(final Object other) {
        // Empty ranges all compare equal; otherwise first and last must match.
        return other instanceof IntRange ? (this.isEmpty() && ((IntRange)other).isEmpty() || this.getFirst() == ((IntRange)other).getFirst() && this.getLast() == ((IntRange)other).getLast()) : false;
    }

    @Override
    public int hashCode() {
        // For 2..5 this gives 31 * 2 + 5 = 67; every empty range hashes to -1.
        return this.isEmpty() ? -1 : 31 * this.getFirst() + this.getLast();
    }

    @Override
    public String toString() {
        // Prints text such as 2..5, with no step part.
        return this.getFirst() + ".." + this.getLast();
    }

    public IntRange(final int start, final int endInclusive) {
        super(start, endInclusive, 1);
    }
}
