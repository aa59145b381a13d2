/*
 * Final unchecked exception with no members of its own.
 */
package core;

public final class ExceptionStub extends RuntimeException {
}
