/*
 * Holds the state of one page's sign-in as plain public fields that other classes set and read;
 * AuthFlow registers itself in authFlow and loads its token into webView.
 */
package app.scan;

import android.net.http.SslError;
import android.view.View;
import android.webkit.WebView;

/**
 * A page that waits on a sign-in: the web view it is shown in, and the account flow still
 * pending for it, or the site and realm that asked for HTTP credentials. authFlow is null once
 * the user has cancelled the flow or it has finished.
 */
public class AuthResult {
    /** The pending account sign-in for this page, or null when there is none. */
    public AuthFlow authFlow;
    /** The web view that shows the page. */
    public WebView webView;
    /** The view that holds the page in the browser's window list. */
    public View view;
    /** The host and realm that asked for credentials. */
    public String hostName;
    /**
     * Set together with hostName when a site asks for HTTP credentials.
     */
    public String realm;
    /** The certificate error met on the page, or null. */
    public SslError sslError;
}
