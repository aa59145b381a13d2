/*
 * Unchecked exception that carries a message supplied by the caller.
 */
package core;

public final class InitializationException extends RuntimeException {
    public InitializationException(String message) {
        super(message);
    }
}
