/*
 * Creates lazy values backed by LazyImpl.
 */
package core;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

abstract class LazyFactory {
    public static Lazy create(Function0 initializer) {
        Intrinsics.checkNotNullParameter(initializer, "initializer");
        // Mask 2 discards the lock argument, so each value locks on itself.
        return new LazyImpl(initializer, null, 2, null);
    }
}
