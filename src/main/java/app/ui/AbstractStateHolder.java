/*
 * Empty abstract base type with no members; subclasses define everything.
 */
package app.ui;

public abstract class AbstractStateHolder {
}
