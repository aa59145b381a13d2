/*
 * Unchecked exception with only the implicit no-argument constructor.
 */
package core;

public class UninitializedException extends RuntimeException {
}
