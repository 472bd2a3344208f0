/*
 * Interface that inherits from ResultCallback and declares no members of its own.
 */
package app.scan;

public interface ResultListeners extends ResultCallback {
}
