package com.valvotia.android.sdk;

import app.lyrics.TimedLine;

/**
 * Immutable pair of ints compared by value. The hash is computed once in the constructor.
 */
public final class IntPair {
    static final IntPair ZERO = new IntPair(0, 0);
    public final int row;
    public final int column;
    private final int hash;

    public IntPair(int row, int column) {
        this.row = row;
        this.column = column;
        // Integer.hashCode returns its argument, so this is row * 31 + column.
        hash = Integer.hashCode(row) * 31 + Integer.hashCode(column);
    }

    /**
     * Reuses the shared ZERO instance. Equality is by value, so callers must not rely on identity.
     */
    public static IntPair of(int row, int column) {
        return row == 0 && column == 0 ? ZERO : new IntPair(row, column);
    }

    /**
     * Spans from the first segment's start time to the last segment's end time. A missing
     * segment counts as 0.
     */
    static IntPair fromBounds(TimedLine line) {
        TimedLine.TimedSegment start = line.getFirstSpan();
        TimedLine.TimedSegment end = line.getLastSpan();
        int startIndex = start == null ? 0 : start.startTime;
        int endIndex = end == null ? 0 : end.endTime;
        return startIndex == 0 && endIndex == 0 ? ZERO : new IntPair(startIndex, endIndex);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o != null && IntPair.class == o.getClass()) {
            IntPair intPair = (IntPair)o;
            return this.row == intPair.row && this.column == intPair.column;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return hash;
    }
}
