/*
 * Singleton sentinel, compared by identity, that marks a lazy value as not yet computed.
 */
package core;

public final class Uninitialized {
    public static final Uninitialized INSTANCE = new Uninitialized();

    private Uninitialized() {
    }
}
