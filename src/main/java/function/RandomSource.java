package function;

/**
 * Draws a number from 0 (inclusive) to bound (exclusive).
 */
public interface RandomSource {
    int nextInt(int bound);
}
