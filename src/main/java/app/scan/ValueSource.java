/*
 * A single-method supplier interface whose get returns an Object.
 */
package app.scan;

/**
 * Gives a value when asked (ValueProvider2).
 */
public interface ValueSource {
    Object get();
}
