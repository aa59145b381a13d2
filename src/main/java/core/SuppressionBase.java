/*
 * Public type through which the package-private addSuppressed helper can be reached from outside
 * core.
 */
package core;

public abstract class SuppressionBase extends SuppressionHelper {
}
