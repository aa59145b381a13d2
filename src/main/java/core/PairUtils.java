/*
 * Shorthand for building a Pair from two values.
 */
package core;

public abstract class PairUtils {
    public static final Pair to(Object first, Object second) {
        return new Pair(first, second);
    }
}
