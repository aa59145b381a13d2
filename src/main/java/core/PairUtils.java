/*
 * Shorthand for building a Pair from two values.
 */
package core;

public abstract class PairUtils {
    public static final Pair to(Object obj, Object obj2) {
        return new Pair(obj, obj2);
    }
}
