/*
 * Records one throwable as suppressed by another, after passing both to Checks.requireParam.
 */
package core;

import platform.Suppressor;
import runtime.Checks;

abstract class SuppressionHelper {
    public static void addSuppressed(Throwable it, Throwable exception) {
        Checks.requireParam(it, "<this>");
        Checks.requireParam(exception, "exception");
        // Skips the same instance because Throwable.addSuppressed rejects self-suppression with
        // IllegalArgumentException.
        if (it != exception) {
            Suppressor.instance.addSuppressed(it, exception);
        }
    }
}
