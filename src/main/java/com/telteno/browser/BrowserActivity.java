package com.telteno.browser;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telteno.applicationcontrol.SafeBrowserVisibilityService;
import com.telteno.ms.R;

/**
 * The in-app browser: loads the address in the intent data (a blank page without one) in a
 * WebView. Every page address is handed to {@link #pageAddressListener} before it loads.
 */
public class BrowserActivity extends Activity {

    /** Receives the address of each page the browser starts to load. */
    public interface PageAddressListener {
        void onPageAddress(String url);
    }

    /** Where the URL-verdict check plugs in; while it is null pages load unchecked. */
    public static volatile PageAddressListener pageAddressListener;

    private WebView webView;

    // Bound while on screen, so the accessibility service knows the browser is visible.
    private final ServiceConnection visibility = new ServiceConnection() {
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
        webView = (WebView) findViewById(R.id.browser_web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                PageAddressListener listener = pageAddressListener;
                if (listener != null) {
                    listener.onPageAddress(url);
                }
            }
        });
        if (savedInstanceState == null || webView.restoreState(savedInstanceState) == null) {
            load(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        load(intent);
    }

    private void load(Intent intent) {
        Uri address = intent.getData();
        webView.loadUrl(address != null ? address.toString() : "about:blank");
    }

    @Override
    protected void onStart() {
        super.onStart();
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
        webView.saveState(outState);
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        webView.destroy();
        super.onDestroy();
    }
}
