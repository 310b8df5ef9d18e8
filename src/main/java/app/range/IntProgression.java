/*
 * Models an arithmetic progression of ints by its first element, last element and step. The
 * constructor rejects a zero step and Integer.MIN_VALUE, and stores as last the value
 * getProgressionLastElement computes from the requested end. Emptiness depends on the step's
 * direction, and equals and hashCode treat every empty progression as equal. iterator hands first,
 * last and step to IntProgressionIterator, and toString shows ascending and descending
 * progressions in different forms.
 */
package app.range;

import kotlin.collections.IntIterator;
import kotlin.internal.ProgressionUtilKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.markers.KMappedMarker;

public class IntProgression implements Iterable, KMappedMarker
{
   public static final Companion COMPANION = new Companion((DefaultConstructorMarker) null);
   private final int first;
   private final int last;
   private final int step;
   
   public IntProgression(int start, int endInclusive, int step) {
      super();
      if(step == 0) {
         throw new IllegalArgumentException("Step must be non-zero.");
      } else if(step == Integer.MIN_VALUE) {
         // Integer.MIN_VALUE has no positive int counterpart, so the -this.step in toString would
         // overflow.
         throw new IllegalArgumentException("Step must be greater than Int.MIN_VALUE to avoid overflow on negation.");
      } else {
         this.first = start;
         // last is the value getProgressionLastElement computes, which need not equal endInclusive.
         this.last = ProgressionUtilKt.getProgressionLastElement(start, endInclusive, step);
         this.step = step;
      }
   }
   
   @Override
   public boolean equals(Object other) {
      // Any two empty progressions are equal whatever their fields; otherwise first, last and step
      // must all match.
      return other instanceof IntProgression?(this.isEmpty() && ((IntProgression)other).isEmpty() || this.first == ((IntProgression)other).first && this.last == ((IntProgression)other).last && this.step == ((IntProgression)other).step):false;
   }
   
   @Override
   public int hashCode() {
      // The -1 for every empty progression keeps hashCode consistent with equals.
      return this.isEmpty()?-1:(this.first * 31 + this.last) * 31 + this.step;
   }
   
   public boolean isEmpty() {
      // With step 1, first 5 and last 1 give an empty progression; with step -1 it is empty when
      // first is below last, such as 1 and 5.
      return this.step > 0?this.first > this.last:this.first < this.last;
   }

   public final int getFirst() {
      return this.first;
   }

   public final int getLast() {
      return this.last;
   }

   public final int getStep() {
      return this.step;
   }

   @Override
   public IntIterator iterator() {
      return new IntProgressionIterator(this.first, this.last, this.step);
   }
   
   @Override
   public String toString() {
      StringBuilder builder;
      int shownStep;
      // Ascending output looks like 1..9 step 2 and descending like 9 downTo 1 step 2, with the
      // step always shown as its magnitude.
      if(this.step > 0) {
         builder = new StringBuilder();
         builder.append(this.first).append("..");
         builder.append(this.last).append(" step ");
         shownStep = this.step;
      } else {
         builder = new StringBuilder();
         builder.append(this.first).append(" downTo ");
         builder.append(this.last).append(" step ");
         shownStep = -this.step;
      }
      
      return builder.append(shownStep).toString();
   }
   
   public static final class Companion {
      private Companion() {
      }

      public Companion(DefaultConstructorMarker marker) {
         this();
      }

      /**
       * Builds through the constructor, so the same step checks apply.
       */
      public final IntProgression of(int start, int end, int step) {
         return new IntProgression(start, end, step);
      }
   }
}
