/*
 * Holds what every server request shares: the parsed address, the User-Agent and the last result
 * code.
 */
package app.scan;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Base of a request to one of the app's servers: the address (null when the given one is not a
 * valid URL), the User-Agent, and the result code of the last run (HttpPoster2's RESULT_ codes).
 */
public abstract class BaseRequest {
    protected final URL url;
    protected final String userAgent;
    /** The options of the request; none are used yet. */
    protected final Object options;
    /**
     * Starts at 0 until a subclass records a run.
     */
    protected int resultCode;

    protected BaseRequest(String baseUrl, String userAgent, Object options) {
        // A null or malformed address leaves url null instead of throwing, so code that uses url
        // has to allow for null.
        URL parsed;
        try {
            parsed = new URL(baseUrl);
        } catch (MalformedURLException | NullPointerException e) {
            parsed = null;
        }
        this.url = parsed;
        this.userAgent = userAgent;
        this.options = options;
    }
}
