/*
 * Records one throwable as suppressed by another, after passing both to Intrinsics.checkNotNullParameter.
 */
package core;

import kotlin.internal.PlatformImplementationsKt;
import kotlin.jvm.internal.Intrinsics;

abstract class SuppressionHelper {
    public static void addSuppressed(Throwable it, Throwable exception) {
        Intrinsics.checkNotNullParameter(it, "<this>");
        Intrinsics.checkNotNullParameter(exception, "exception");
        // Skips the same instance because Throwable.addSuppressed rejects self-suppression with
        // IllegalArgumentException.
        if (it != exception) {
            PlatformImplementationsKt.IMPLEMENTATIONS.addSuppressed(it, exception);
        }
    }
}
