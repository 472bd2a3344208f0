/*
 * Shows a fixed promotional page in a WebView inside a feature view. A loading panel shows while
 * it loads, and an error panel with a retry button shows if it fails. loadingState holds 0 for
 * loading, 1 for the shown page and 600 for the error, and setLoadingState maps each value to
 * panel visibility. The retry button posts message 100 through the inherited handler one second
 * later, and handleMessage answers it by calling loadPromoPage, which reuses the existing web view
 * and reloads the address. Links with the "market" scheme are handed to another app instead of
 * loading in the page.
 */
package com.telteno.ms.ui;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import app.scan.MarketingInfo;

import com.telteno.ms.R;

public class CrossPromoFragment extends BaseFeatureView implements View.OnClickListener {
    private FrameLayout webContainer;
    private WebView webView;
    private View rootView;
    private final String logTag = "CrossPromoFragment";
    /**
     * Holds the last state passed to setLoadingState; the web view callbacks read it so the error
     * panel stays once shown.
     */
    private int loadingState;

    @Override
    public final String getTrackingName() {
        return FRAGMENT_NAME;
    }

    public static final String FRAGMENT_NAME = "crosspromo";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_cross_promo, container, false);
        UiHelper.checkTag(rootView);
        rootView.findViewById(R.id.btn_retry_promo).setOnClickListener(this);
        webContainer = (FrameLayout) rootView.findViewById(R.id.web_container);
        // Must come after rootView and webContainer are assigned, since setLoadingState reads
        // both.
        setLoadingState(0);
        loadPromoPage();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webView != null) {
            // These timer calls affect all WebViews in the process and are skipped when no web
            // view exists.
            webView.resumeTimers();
        }
    }

    @Override
    public void onPause() {
        if (webView != null) {
            webView.pauseTimers();
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        if (webView != null) {
            webContainer.removeView(webView);
            webView.destroy();
            // Clearing the field lets the next onCreateView build a fresh web view in the new
            // container.
            webView = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onClick(View view) {
        setLoadingState(0);
        // Message 100 reaches handleMessage, which calls loadPromoPage a second after the loading
        // panel appears.
        handler.sendEmptyMessageDelayed(100, 1000);
    }

    @Override
    protected final String getLogTag() {
        return logTag;
    }

    @Override
    public boolean handleMessage(Message message) {
        switch (message.what) {
            case 100:
                loadPromoPage();
                break;
            default:
                // Returning false hands any other message to the handler's default processing.
                return false;
        }

        return true;
    }

    private void setLoadingState(int state) {
        loadingState = state;

        switch (loadingState) {
            case 0:
                webContainer.setVisibility(View.GONE);
                rootView.findViewById(R.id.rl_loading).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.panel_loading).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.panel_connection_error).setVisibility(View.GONE);
                rootView.findViewById(R.id.btn_retry_promo).setVisibility(View.GONE);
                break;
            case 1:
                webContainer.setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.rl_loading).setVisibility(View.GONE);
                break;
            case 600:
                webContainer.setVisibility(View.GONE);
                rootView.findViewById(R.id.rl_loading).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.panel_loading).setVisibility(View.GONE);
                rootView.findViewById(R.id.panel_connection_error).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.btn_retry_promo).setVisibility(View.VISIBLE);
                break;
            // Only 0, 1 and 600 change the layout; any other value is stored but leaves every
            // panel as it was.
            default:
                break;
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void loadPromoPage() {
        // The web view and its client are built once per view; later calls, such as a retry, skip
        // straight to the reload below.
        if (webView == null) {
            webView = new WebView(getActivity(), null);
            MarketingInfo.getMarketingParams(getActivity());
            webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
            webView.setScrollbarFadingEnabled(true);
            configureWebSettings();
            final CrossPromoFragment fragment = this;
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // A page that finishes after an error has been reported keeps the error panel;
                    // only a retry resets the state to 0.
                    if (fragment.loadingState != 600) {
                        setLoadingState(1);
                    }
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description,
                                            String failingUrl) {
                    fragment.setLoadingState(600);
                }

                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    error.getUrl();
                    error.getPrimaryError();
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // A "market" link opens through an ACTION_VIEW intent, and returning true
                    // stops the WebView from loading it. When no app can handle it, false lets the
                    // WebView try the URL itself. Every other scheme also returns false and loads
                    // normally.
                    if (Uri.parse(url).getScheme().equals("market")) {
                        Intent intent;
                        try {
                            intent = new Intent("android.intent.action.VIEW");
                            intent.setData(Uri.parse(url));
                            fragment.requireActivity().startActivity(intent);
                            return true;
                        } catch (ActivityNotFoundException e) {
                            //google play app is not installed
                            return false;
                        }
                    }
                    return false;
                }
            });

            webContainer.addView(webView);
        }

        WebView view = webView;
        getContext();
        // The same fixed address is loaded on the first call and on every retry.
        view.loadUrl("https://promo.portal.example/iframe/-sso/partner/");
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebSettings() {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setBuiltInZoomControls(false);
        settings.setSaveFormData(false);
        settings.setSavePassword(false);
        settings.setLoadsImagesAutomatically(true);
    }
}
