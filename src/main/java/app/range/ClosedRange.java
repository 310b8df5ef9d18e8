/*
 * Declares a range with inclusive start and end bounds as Comparable values and an emptiness test.
 */
package app.range;

abstract public interface ClosedRange {
    Comparable getEndInclusive();
    Comparable getStart();

    boolean isEmpty();
}
