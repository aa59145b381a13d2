/*
 * Lazy value that uses double-checked locking on a volatile field. The field holds the
 * Uninitialized sentinel until the value is first computed.
 */
package core;

import java.io.Serializable;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.DefaultConstructorMarker;

final class LazyImpl implements Lazy, Serializable {
    private volatile Object _value;
    private Function0 initializer;
    private final Object lock;

    public LazyImpl(Function0 initializer, Object lock) {
        Intrinsics.checkNotNullParameter(initializer, "initializer");
        this.initializer = initializer;
        this._value = Uninitialized.INSTANCE;
        // A null lock means the instance itself is used as the lock.
        this.lock = lock == null ? this : lock;
    }

    public LazyImpl(Function0 initializer, Object lock, int mask, DefaultConstructorMarker defaultMarker) {
        this(initializer, (mask & 2) != 0 ? null : lock);
    }

    public boolean isInitialized() {
        return this._value != Uninitialized.INSTANCE;
    }

    public Object getValue() {
        Object v1 = this._value;
        // Fast path without locking once a value is stored. The volatile field makes that value
        // visible to other threads.
        if (v1 != Uninitialized.INSTANCE) {
            return v1;
        }
        Object v2;
        synchronized (this.lock) {
            v2 = this._value;
            // Rechecked under the lock so the initializer runs only once when threads race. If
            // compute throws, the sentinel and the initializer remain and the next call retries.
            if (v2 == Uninitialized.INSTANCE) {
                Function0 initializer = this.initializer;
                Intrinsics.checkNotNull(initializer);
                v2 = initializer.invoke();
                this._value = v2;
                // Released after use so that whatever it captured can be collected.
                this.initializer = null;
            }
        }
        return v2;
    }

    // The value is computed before the fields are written, so neither the sentinel nor the
    // initializer is serialized.
    private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException {
        getValue();
        out.defaultWriteObject();
    }

    public String toString() {
        // Checks isInitialized first, so printing never triggers the computation.
        return isInitialized() ? String.valueOf(getValue()) : "Lazy value not initialized yet.";
    }
}
