/*
 * Runs a sign-in page in an embedded WebView and watches each page start for a launch URL that
 * carries a subscription code. When one is seen, the web view is destroyed, the normalized code is
 * saved under SAFE_ACTIVATION_CODE, and the activity moves on to WelcomeScreenActivity. If a code
 * is already provisioned at start, the page is skipped and the activity moves on after a delay.
 * Each step runs through one Handler: MESSAGE_LOAD builds the web view, MESSAGE_SAVE_AND_START
 * stores the code, and MESSAGE_CLOSE opens the welcome screen and finishes. loadingState decides
 * whether the loading, error or web panel is visible.
 */
package com.telteno.ms.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import app.scan.ActivationCodes;
import app.scan.FeatureFlags;
import app.scan.MarketingInfo;

import com.telteno.ms.R;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.tracking.TrackingHelper;
import com.telteno.ms.ui.tutorial.TutorialActivity;

@Deprecated
public class CleverBridgeLoginActivity extends FragmentActivity implements View.OnClickListener, Handler.Callback {
    /**
     * STATE_IDLE is never kept as a value, because setLoadingState replaces it with
     * STATE_PAGE_LOADED.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_PAGE_LOADED = 1;
    private static final int STATE_OK = 2;
    private static final int STATE_CODE_RECEIVED = 3;
    private static final int STATE_NO_CONNECTION = 600;

    private static final int MESSAGE_LOAD = 100;
    private static final int MESSAGE_SAVE_AND_START = 101;
    private static final int MESSAGE_CLOSE = 102;

    /**
     * Delay in milliseconds before a stored or received code is acted on, so the loading panel
     * stays up for about a second.
     */
    private static final int MESSAGE_LOAD_DELAY = 1000;

    /**
     * Start of the launch URL matched in onPageStarted; the code follows it directly.
     */
    private String launchUrlPrefix = "intent:#Intent;action=com.telteno.ms.ACTION_LAUNCH;S.SUBSCRIPTION_CODE=";

    private Handler handler;

    private WebView webView;
    private FrameLayout webContainer;
    /**
     * Authority of the last page that finished loading. It is null until the first onPageFinished,
     * and a launch URL is only accepted while it is the empty string.
     */
    private String currentHost;

    private int loadingState;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UiHelper.lockOrientation(this);

        setContentView(R.layout.activity_clever_bridge);

        handler = new Handler(this);

        findViewById(R.id.btn_retry).setOnClickListener(this);
        webContainer = (FrameLayout) findViewById(R.id.web_container);

        FeatureFlags.getInstance();
        // Either a provisioned flag or any non-empty stored code counts as already provisioned.
        boolean safeAutoProvisioningEnabled = FeatureFlags.isProvisioned() || !TextUtils.isEmpty(ApplicationSettings.getInstance().getString(ApplicationSettings.Key.SAFE_ACTIVATION_CODE));
        if(safeAutoProvisioningEnabled) {    // We have provisioned SAFE code, don't start wizard again
            handler.sendEmptyMessageDelayed(MESSAGE_CLOSE, MESSAGE_LOAD_DELAY);
        } else if(savedInstanceState == null) {    // First run, not a configuration change
            setLoadingState(STATE_IDLE);
            createWebView();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // pauseTimers and resumeTimers act on all WebViews in the process, not only this one. They
        // are skipped while webView is null, such as after a code has been received.
        if(webView != null) webView.resumeTimers();
    }

    @Override
    public void onPause() {
        if(webView != null) webView.pauseTimers();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if(webView != null) {
            // The view is detached from its container before destroy, so the layout holds no
            // destroyed WebView.
            webContainer.removeView(webView);
            webView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if(webView != null) {
            webView.saveState(outState);
        }

        outState.putInt("loading_state", loadingState);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        loadingState = savedInstanceState.getInt("loading_state");

        if(webView != null) {
            webView.restoreState(savedInstanceState);
        }
    }

    @Override
    public void onBackPressed() {
        // When the activity was started with "safe.start.main.on.back" set, back also launches the
        // main activity through TutorialActivity, and then the default handling closes this
        // screen.
        if(getIntent().getBooleanExtra("safe.start.main.on.back", false)) {
            TutorialActivity.startMainActivity(this);
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // The retry button shows the loading panel and asks for MESSAGE_LOAD a second later.
        // Leaving STATE_NO_CONNECTION also lets onPageFinished reveal the page again.
        setLoadingState(STATE_PAGE_LOADED);
        handler.sendEmptyMessageDelayed(MESSAGE_LOAD, 1000);
    }

    private void setLoadingState(int state) {
		loadingState = state;

        switch(loadingState) {
		case STATE_IDLE:
			// STATE_IDLE is rewritten to STATE_PAGE_LOADED and falls through to the loading
			// layout, so loadingState never holds 0 after this method.
			loadingState = STATE_PAGE_LOADED;
			// falls through
		case STATE_PAGE_LOADED:
		case STATE_CODE_RECEIVED:
			webContainer.setVisibility(View.GONE);
			findViewById(R.id.rl_loading).setVisibility(View.VISIBLE);
			findViewById(R.id.panel_loading).setVisibility(View.VISIBLE);
			findViewById(R.id.panel_connection_error).setVisibility(View.GONE);
			findViewById(R.id.btn_retry).setVisibility(View.GONE);
			break;
		case STATE_OK:
			webContainer.setVisibility(View.VISIBLE);
			findViewById(R.id.rl_loading).setVisibility(View.GONE);
			break;
		case STATE_NO_CONNECTION:
			webContainer.setVisibility(View.GONE);
			findViewById(R.id.rl_loading).setVisibility(View.VISIBLE);
			findViewById(R.id.panel_loading).setVisibility(View.GONE);
			findViewById(R.id.panel_connection_error).setVisibility(View.VISIBLE);
			findViewById(R.id.btn_retry).setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}

    @SuppressLint("SetJavaScriptEnabled")
    private void createWebView() {
        // A web view is only built when none exists, so a MESSAGE_LOAD while one is present does
        // nothing.
        if(webView == null) {
            webView = new WebView(this, null);
            MarketingInfo.getMarketingParams(this);
            webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
            webView.setScrollbarFadingEnabled(true);
            configureWebSettings();
            CookieManager.getInstance().setAcceptCookie(true);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    // Launch URLs are ignored while the error panel is showing.
                    if(loadingState != 600) {
                        // a 14-character code followed by a 4-character suffix
                        if(url != null && url.startsWith(launchUrlPrefix) && url.length() == launchUrlPrefix.length() + 14 + 4 && "".equals(CleverBridgeLoginActivity.this.currentHost)) {
                            // Example: for the prefix followed by "ABCDEFGHIJKLMN;end" (prefix
                            // length plus 18), cutting the prefix and the four characters of
                            // ";end" leaves "ABCDEFGHIJKLMN".
                            String code = url.substring(launchUrlPrefix.length(), url.length() - ";end".length());
                            code = ActivationCodes.normalizeCode(code);

                            TrackingHelper.getInstance().trackEvent(31);

                            setLoadingState(STATE_CODE_RECEIVED);

                            // The web view is destroyed at once, so no further page callbacks run;
                            // later lifecycle calls see null and skip it.
                            if(webView != null) {
                                webContainer.removeView(webView);
                                webView.destroy();
                                webView = null;
                            }
                            // The code travels in the message's obj and is read back as a String
                            // in handleMessage.
                            handler.sendMessageDelayed(handler.obtainMessage(MESSAGE_SAVE_AND_START, code), MESSAGE_LOAD_DELAY);
                        }
                    }
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    if(url != null) {
                        Uri uri = Uri.parse(url);
                        currentHost = uri.getAuthority();
                    }

                    // A page that finishes after an error leaves the error panel in place.
                    if(loadingState != 600) {
                        setLoadingState(STATE_OK);
                    }
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description,
                        String failingUrl) {
                    setLoadingState(STATE_NO_CONNECTION);
                }

                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    error.getUrl();
                    error.getPrimaryError();
                    setLoadingState(STATE_NO_CONNECTION);
                }
            });

    	    // All stored cookies are cleared right before the view is added, so the sign-in starts
    	    // with no earlier session even though cookies are accepted from here on.
    	    CookieManager.getInstance().removeAllCookie();
            webContainer.addView(webView);
            // The sign-in page is the address the activity was started with.
            if (getIntent().getData() != null) {
                // With no data in the intent, nothing loads and the loading panel stays visible.
                webView.loadUrl(getIntent().getDataString());
            }
        }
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

    @Override
    public boolean handleMessage(Message message) {
        switch(message.what) {
        case MESSAGE_LOAD:
            createWebView();
            break;
        case MESSAGE_SAVE_AND_START:
            String code = (String) message.obj;
            ApplicationSettings settings = ApplicationSettings.getInstance();
            settings.setString(ApplicationSettings.Key.SAFE_ACTIVATION_CODE, code);
            // MESSAGE_CLOSE is sent only after the code is stored, so the welcome screen always
            // opens with it saved.
            handler.sendEmptyMessage(MESSAGE_CLOSE);
            break;
        case MESSAGE_CLOSE:
            // A code is provisioned: go straight to the welcome screen
            Intent intent = new Intent(getApplicationContext(), WelcomeScreenActivity.class);
            startActivity(intent);
            setResult(RESULT_FIRST_USER);
            finish();
            break;
        default:
            // Returning false passes unknown messages on to the Handler's own handleMessage.
            return false;
        }
        return true;
    }
}
