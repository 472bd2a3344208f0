/*
 * Callback interface that delivers a single boolean outcome to a listener.
 */
package app.scan;

public interface BooleanCallback {
    void onResult(boolean status);
}
