package app.scan;

import android.webkit.WebView;

/**
 * A page that waits on a sign-in: the web view it is shown in, and the account flow still
 * pending for it. authFlow is null once the user has cancelled the flow or it has finished.
 */
public class AuthResult {
    /** The pending account sign-in for this page, or null when there is none. */
    public AuthFlow authFlow;
    /** The web view that shows the page. */
    public WebView webView;
}
