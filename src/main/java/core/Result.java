/*
 * Encodes an outcome in a plain Object: a success is the value itself, and a failure is a Failure
 * that wraps the exception. Callers test the Object with isFailure or exceptionOrNull and never
 * hold a Result instance. ResultUtils creates failures and turns them back into thrown exceptions.
 */
package core;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.DefaultConstructorMarker;

public abstract class Result implements Serializable {
    public static final Companion companion = new Companion(null);

    public static final class Companion {
        private Companion() {
        }

        /**
         * The marker parameter is ignored. It only supplies a constructor that the static
         * companion field can call.
         */
        public Companion(DefaultConstructorMarker defaultMarker) {
            this();
        }
    }

    // A successful result is the value itself
    public static Object of(Object value) {
        return value;
    }

    public static final boolean isFailure(Object obj) {
        return obj instanceof Failure;
    }

    /**
     * Returns null for any object that is not a Failure, including a successful null value.
     */
    public static final Throwable exceptionOrNull(Object obj) {
        if (obj instanceof Failure) {
            return ((Failure) obj).exception;
        }
        return null;
    }

    public static final class Failure implements Serializable {
        public final Throwable exception;

        public Failure(Throwable exception) {
            Intrinsics.checkNotNullParameter(exception, "exception");
            this.exception = exception;
        }

        /**
         * Two failures are equal when their exceptions compare equal through Intrinsics.areEqual.
         */
        public boolean equals(Object other) {
            if (other instanceof Failure) {
                return Intrinsics.areEqual(this.exception, ((Failure) other).exception);
            }
            return false;
        }

        public int hashCode() {
            return this.exception.hashCode();
        }

        public String toString() {
            return "Failure(" + this.exception + ')';
        }
    }
}
