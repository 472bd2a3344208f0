/*
 * An immutable bundle of request parameters passed around as one value. Each field is assigned
 * once in the constructor, and the class has no behaviour.
 */
package app.scan;

import java.net.URL;
import java.util.Map;

/**
 * Where and how a metadata scan request (NetworkLayer) is sent: the address, the timeout in
 * milliseconds, the content type (null for JSON), the headers, the User-Agent and whether the
 * body is gzip-compressed.
 */
public final class RequestConfig {
    public final URL url;
    public final int timeoutMs;
    public final String contentType;
    public final Map<String, String> headers;
    public final String userAgent;
    public final boolean compress;

    /**
     * No argument is checked, so a null url or headers is stored as it is.
     */
    public RequestConfig(URL url, int timeoutMs, String contentType, Map<String, String> headers, String userAgent, boolean compress) {
        this.url = url;
        this.timeoutMs = timeoutMs;
        this.contentType = contentType;
        this.headers = headers;
        this.userAgent = userAgent;
        this.compress = compress;
    }
}
