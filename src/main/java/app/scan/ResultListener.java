/*
 * Callback that receives one string result through onResult.
 */
package app.scan;

public interface ResultListener {

    public void onResult(final String result);
}
