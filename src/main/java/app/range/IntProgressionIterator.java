/*
 * Walks a progression from its first element by step and returns last as the final value. The
 * hasNext flag is set once at construction and cleared only after last is returned. Iteration
 * stops only when the current value equals last exactly.
 */
package app.range;

import java.util.NoSuchElementException;

import kotlin.collections.IntIterator;

public final class IntProgressionIterator
  extends IntIterator
{
  private final int step;
  private int next;
  private final int last;
  private boolean hasNext;
  
  public IntProgressionIterator(int first, int last, int step)
  {
    this.step = step;
    this.last = last;

    // True here when the progression is empty; the field keeps its negation.
    boolean hasNext;
    if(step > 0) {
        hasNext = first > last;
    } else {
        hasNext = first < last;
    }

    this.hasNext = !hasNext;
    // An empty progression starts at last with hasNext false, so the first nextInt throws
    // NoSuchElementException.
    this.next = !hasNext ? first : last;
  }
  
  @Override
  public int nextInt()
  {
    int value = this.next;
    // Reaching last returns it and clears hasNext, so the next call throws instead of stepping
    // past it.
    if (value == this.last)
    {
      if (!this.hasNext) {
        throw new NoSuchElementException();
      }
      this.hasNext = false;
    }
    else
    {
      this.next = (this.step + value);
    }
    return value;
  }
  
  @Override
  public boolean hasNext()
  {
    return this.hasNext;
  }
}
