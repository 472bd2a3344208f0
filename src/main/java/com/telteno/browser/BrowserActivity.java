/*
 * Activity that hosts a single BrowserWebView and also acts as the BrowserController that
 * SslErrorDialogs works against. onCreate builds the view, records it as the only window and
 * installs a WebViewClient. That client runs a reputation lookup on each web page start and sends
 * certificate errors and sign-in requests to the dialogs. After that, either the saved WebView
 * state or the intent address is loaded. Each lookup runs on a fresh thread and returns to the
 * main thread only to stop the page and open the block page. onStart and onStop bind and unbind
 * SafeBrowserVisibilityService so that its flag follows the browser being on screen.
 */
package com.telteno.browser;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.IBinder;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telteno.applicationcontrol.SafeBrowserVisibilityService;
import com.telteno.ms.R;
import com.telteno.ms.reputation.WebReputationManager;
import com.telteno.ms.tracking.TrackableActivity;
import com.telteno.ms.ui.BrowsingWarningActivity;

import app.scan.AuthDialog;
import app.scan.AuthResult;
import app.scan.BrowserController;
import app.scan.BrowserWebView;
import app.scan.HttpAuthCancelListener;
import app.scan.HttpAuthCredentialsListener;
import app.scan.SslErrorDialogs;

/**
 * The in-app browser: loads the address in the intent data (a blank page without one) in a
 * WebView. Each http or https page is looked up with WebReputationManager as it starts; a page
 * the verdict blocks is stopped and the block page (BrowsingWarningActivity) opens. Certificate
 * errors and HTTP sign-ins go through SslErrorDialogs.
 */
public class BrowserActivity extends TrackableActivity implements BrowserController {

    /**
     * Set once in onCreate; every other method assumes it is there.
     */
    private BrowserWebView webView;
    private SslErrorDialogs dialogs;
    /**
     * Controller state read by SslErrorDialogs through getWindows and getResults: windows holds
     * the one page entry, and results gathers one entry per sign-in request.
     */
    private final Pages windows = new Pages();
    private final Pages results = new Pages();

    // Bound while on screen, so the accessibility service knows the browser is visible.
    private final ServiceConnection visibility = new ServiceConnection() {
        // The binder is not used; only holding the binding matters.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.browser_activity);
        webView = (BrowserWebView) findViewById(R.id.browser_web_view);
        // JavaScript is on for every page, which is why the lint warning is suppressed above.
        webView.getSettings().setJavaScriptEnabled(true);
        dialogs = new SslErrorDialogs(this, this);
        AuthResult page = new AuthResult();
        page.webView = webView;
        page.view = webView;
        // Registers the single WebView as the controller's window before any page loads, so
        // dialogs raised by the first page can find it.
        windows.entries.add(page);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Only web pages are looked up; about:blank, file and other schemes load without a
                // check.
                if (url.startsWith("http:") || url.startsWith("https:")) {
                    check(url);
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                dialogs.handleSslError(view, handler, error);
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                // Each sign-in request gets its own entry, and the cancel listener receives that
                // same entry.
                AuthResult entry = new AuthResult();
                entry.webView = view;
                entry.view = view;
                entry.hostName = host;
                entry.realm = realm;
                results.entries.add(entry);
                AuthDialog dialog = new AuthDialog(BrowserActivity.this, host, realm,
                        new HttpAuthCredentialsListener(dialogs, handler), new HttpAuthCancelListener(dialogs, handler, entry));
                // Handed to the dialogs before show, so they hold the dialog that is actually
                // open.
                dialogs.setHttpAuthDialog(dialog);
                dialog.show();
            }
        });
        // restoreState returns null when the bundle holds no WebView state; only then, or on a
        // fresh start, is the intent address loaded, so a recreated screen keeps its page and
        // history.
        if (savedInstanceState == null || webView.restoreState(savedInstanceState) == null) {
            load(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that a later getIntent sees the new address.
        setIntent(intent);
        load(intent);
    }

    /** Looks the page up away from the main thread; a blocked one is stopped and the block page opens. */
    private void check(final String url) {
        // The lookup may block, so it runs on its own thread, one for each page that starts.
        new Thread(() -> WebReputationManager.check(url, (tuple, responses) -> {
            // A verdict action of 2 or higher blocks the page; lower values let it load.
            if (tuple.action >= 2) {
                // The WebView and startActivity must be used on the main thread, hence the hop
                // back.
                runOnUiThread(() -> {
                    webView.stopLoading();
                    // The blocked address reaches the block page under "extra_url".
                    startActivity(new Intent(this, BrowsingWarningActivity.class).putExtra("extra_url", url));
                });
            }
        })).start();
    }

    @Override
    public Pages getWindows() {
        return windows;
    }

    @Override
    public Pages getResults() {
        return results;
    }

    @Override
    public WebView getCurrentWebView() {
        return webView;
    }

    private void load(Intent intent) {
        Uri address = intent.getData();
        webView.loadUrl(address != null ? address.toString() : "about:blank");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with onStop, so the service's flag is true only between start and stop.
        bindService(new Intent(this, SafeBrowserVisibilityService.class), visibility, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        unbindService(visibility);
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the page and its back history into the same bundle that onCreate later gives to
        // restoreState.
        webView.saveState(outState);
    }

    @Override
    public void onBackPressed() {
        // Back walks the page history first; the activity closes only when no history is left.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the WebView before the activity goes away.
        webView.destroy();
        super.onDestroy();
    }

    @Override
    public final String getTrackingViewName() {
        // Fixed screen name for tracking; it is final so subclasses cannot change it.
        return "browser_activity";
    }
}
