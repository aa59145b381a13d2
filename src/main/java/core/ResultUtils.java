/*
 * Helpers that create Failure values and rethrow the exception they hold.
 */
package core;

import kotlin.jvm.internal.Intrinsics;

public abstract class ResultUtils {
    public static final void throwOnFailure(Object obj) {
        // Non-failure values pass through silently. A failure's exception is caught here and
        // rethrown unchecked, so checked throwables need no throws clause.
        try {
            if (obj instanceof Result.Failure) {
                throw ((Result.Failure) obj).exception;
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public static final Object createFailure(Throwable exception) {
        Intrinsics.checkNotNullParameter(exception, "exception");
        return new Result.Failure(exception);
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the original throwable is thrown unchanged. The
        // RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }
}
