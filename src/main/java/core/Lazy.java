/*
 * Contract for a value that is computed on demand and returned by getValue.
 */
package core;

public interface Lazy {
    Object getValue();
}
