/*
 * Creates lazy values backed by LazyImpl.
 */
package core;

import functions.Initializer;
import runtime.Checks;

abstract class LazyFactory {
    public static Lazy create(Initializer initializer) {
        Checks.requireParam(initializer, "initializer");
        // Mask 2 discards the lock argument, so each value locks on itself.
        return new LazyImpl(initializer, null, 2, null);
    }
}
