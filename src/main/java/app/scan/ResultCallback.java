/*
 * Single-method callback that receives one result of type T.
 */
package app.scan;

public interface ResultCallback<T> {
    void onResult(T result);
}
