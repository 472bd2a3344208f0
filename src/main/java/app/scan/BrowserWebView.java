/*
 * A WebView that carries its own default WebViewClient, created once per view and shared by
 * everything that reads client.
 */
package app.scan;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The in-app browser's web view. {@link #client} is the plain client that an SSL error goes on to
 * once the user has seen it in SslErrorDialogs: it refuses the page.
 */
public class BrowserWebView extends WebView {
    public final WebViewClient client = new WebViewClient();

    public BrowserWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
