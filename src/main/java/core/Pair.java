/*
 * Immutable, serializable holder for two values, with equality and hashing based on both values.
 */
package core;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;

public final class Pair implements Serializable {
    private final Object first;
    private final Object second;

    public Pair(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    public final Object getFirst() {
        return this.first;
    }

    public final Object getSecond() {
        return this.second;
    }

    public final Object component1() {
        return this.first;
    }

    public final Object component2() {
        return this.second;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Pair)) {
            return false;
        }
        Pair otherPair = (Pair) other;
        // Both components must match through Intrinsics.areEqual, and first is compared before second.
        if (!Intrinsics.areEqual(this.first, otherPair.first)) {
            return false;
        }
        if (Intrinsics.areEqual(this.second, otherPair.second)) {
            return true;
        }
        return false;
    }

    /**
     * Computes 31 * hash(first) + hash(second), with null counting as 0. Example: hashes 1 and 2
     * give 33, and overflow wraps.
     */
    public int hashCode() {
        Object firstValue = this.first;
        int secondHash = 0;
        int firstHash = firstValue == null ? 0 : firstValue.hashCode() * 31;
        Object secondValue = this.second;
        if (secondValue != null) {
            secondHash = secondValue.hashCode();
        }
        return firstHash + secondHash;
    }

    public String toString() {
        // Renders as "(first, second)" using each component's string form.
        return "(" + this.first + ", " + this.second + ')';
    }
}
