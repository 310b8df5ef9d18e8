/*
 * Immutable pair of ints with value equality and a hash computed once in the constructor. Both
 * factories return the shared ZERO instance for (0, 0) instead of allocating a new pair.
 */
package com.valvotia.android.sdk;

import app.lyrics.TimedLine;

public final class IntPair {
    static final IntPair ZERO = new IntPair(0, 0);
    public final int start;
    public final int end;
    /**
     * Cached so hashCode does no work; for (2, 5) it is 2 * 31 + 5 = 67.
     */
    private final int hash;

    public IntPair(int start, int end) {
        this.start = start;
        this.end = end;
        // Integer.hashCode returns its argument, so this is start * 31 + end.
        hash = Integer.hashCode(start) * 31 + Integer.hashCode(end);
    }

    public static IntPair of(int start, int end) {
        // Only (0, 0) is shared, so two equal pairs built here may still be different objects and
        // must be compared with equals.
        return start == 0 && end == 0 ? ZERO : new IntPair(start, end);
    }

    /**
     * Spans from the first segment's start time to the last segment's end time. A missing
     * segment counts as 0.
     */
    static IntPair fromBounds(TimedLine line) {
        TimedLine.TimedSegment firstSpan = line.getFirstSpan();
        TimedLine.TimedSegment lastSpan = line.getLastSpan();
        int startTime = firstSpan == null ? 0 : firstSpan.startTime;
        int endTime = lastSpan == null ? 0 : lastSpan.endTime;
        return startTime == 0 && endTime == 0 ? ZERO : new IntPair(startTime, endTime);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o != null && IntPair.class == o.getClass()) {
            IntPair intPair = (IntPair)o;
            return this.start == intPair.start && this.end == intPair.end;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return hash;
    }
}
