/*
 * Exposes one integer code through a single getter.
 */
package app.scan;

public interface ValueProvider {
    int getCode();
}
