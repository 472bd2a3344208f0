/*
 * Hosts the login server's page in a WebView and turns its final redirect into stored application
 * settings. onCreate fills the shared SafeLoginViewModel only on first creation, because the view
 * model outlives recreation. It then links the page to the view model, with RAC going out and icon
 * answers coming back through onAppIcon. Last, it loads the state's address unless saved WebView
 * history is restored. The WebViewClient passes each https navigation whose host is the session id
 * to onLoginRedirect, which writes the extracted values in one settings batch and finishes; every
 * other URL loads normally.
 */
package com.telteno.ms.ui.safelogin;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.lifecycle.ViewModelProvider;

import com.telteno.ms.R;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.tracking.TrackableActivity;
import com.telteno.ms.ui.safelogin.SafeLoginCommon.SafeLoginState;
import com.telteno.ms.ui.tutorial.TutorialActivity;

import java.util.Map;

import org.json.JSONObject;

import app.scan.SafeLoginLauncher;

/**
 * Safe account sign-in. Shows the login server's page for the state in the extra
 * SafeLoginLauncher.EXTRA_LOGIN_STATE (sign-in when absent; the Safe home page for
 * STATE_SHOW_HOMEPAGE; otherwise the activation address that SafeLoginUrlUtility builds from the
 * state and the extras safe.create.account, safe.referrer and safe.attribution.id) in a WebView. Nothing here signs in: only the server's final redirect to
 * https://&lt;session id&gt; is read, its values are stored and the screen closes with result 1.
 * A redirect with an error, an abort or no usable values closes it with RESULT_CANCELED.
 * SafeLoginViewModel holds the session and state, and gives the page its installed apps through
 * the JavaScript object "RAC"; an icon the page asks for comes back to its onAppIcon function.
 */
public class SafeLoginActivity extends TrackableActivity {
    private WebView webView;
    private SafeLoginViewModel model;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.safe_login_activity);
        // The session id is the redirect host; the view model keeps it across recreation.
        model = new ViewModelProvider(this).get(SafeLoginViewModel.class);
        // A non-null intent means a recreation, so the state chosen at first launch is kept rather
        // than read again.
        if (model.intent == null) {
            Object state = getIntent().getSerializableExtra(SafeLoginLauncher.EXTRA_LOGIN_STATE);
            model.intent = getIntent();
            // A missing extra, or one of another type, falls back to STATE_LOGIN.
            model.loginState = state instanceof SafeLoginState ? (SafeLoginState) state : SafeLoginState.STATE_LOGIN;
        }

        webView = (WebView) findViewById(R.id.safe_login_web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        // The interface is registered before the first loadUrl so that the first page already sees
        // window.RAC.
        webView.addJavascriptInterface(model.jsInterface, "RAC");
        // JSONObject.quote turns each field into an escaped JavaScript string literal. Observing
        // with this activity as owner stops delivery once it is destroyed.
        model.appIconData.observe(this, icon -> webView.evaluateJavascript("onAppIcon(" + JSONObject.quote(icon.packageName)
                + "," + JSONObject.quote(icon.label) + "," + JSONObject.quote(icon.iconDataUri) + ")", null));
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true keeps the WebView from loading the callback URL; false lets every
                // other page load as usual.
                if (url != null && url.startsWith("https://")
                        && SafeLoginUrlUtility.hostMatches(url, model.sessionId)) {
                    onLoginRedirect(url);
                    return true;
                }
                return false;
            }
        });
        // restoreState returns null when the bundle holds no usable WebView state, so a fresh
        // start or a failed restore loads the state's address; a successful restore keeps the page
        // and its history.
        if (savedInstanceState == null || webView.restoreState(savedInstanceState) == null) {
            webView.loadUrl(model.getUrlForState());
        }
    }

    /**
     * Ends the screen either way: stored values give RESULT_FIRST_USER (1), anything else gives
     * RESULT_CANCELED with settings untouched.
     */
    private void onLoginRedirect(String url) {
        Map<ApplicationSettings.Key, Object> values = null;
        // An aborted sign-in or an error code in the URL leaves values null, which the check below
        // treats as a cancel.
        if (!SafeLoginUrlUtility.isAborted(url) && SafeLoginUrlUtility.getErrorCode(url) == null) {
            values = SafeLoginUrlUtility.extractSettingsFromUri(url, model.loginState);
        }
        // extractSettingsFromUri returns an empty map when user, licence or secret is missing; the
        // credentials-only upgrade brings no licence, only the client credentials.
        Object required = model.loginState == SafeLoginState.STATE_UPGRADE_TO_GET_CCR_CREDENTIALS
                ? ApplicationSettings.Key.CCR_CLIENT_UUID : ApplicationSettings.Key.SAFE_LICENSE_UUID;
        // For example, a map with CCR_CLIENT_UUID but no SAFE_LICENSE_UUID is accepted in
        // STATE_UPGRADE_TO_GET_CCR_CREDENTIALS, while the same map in STATE_LOGIN cancels.
        if (values == null || !values.containsKey(required)) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        ApplicationSettings settings = ApplicationSettings.getInstance();
        // Every extracted value is put inside one batch and written together by commitBatch.
        settings.beginBatch();
        for (Map.Entry<ApplicationSettings.Key, Object> value : values.entrySet()) {
            settings.put(value.getKey(), value.getValue());
        }
        settings.commitBatch();
        // handleRedirect gets the full redirect URL only after the settings are committed.
        SafeLoginViewModel.handleRedirect(url);
        setResult(RESULT_FIRST_USER);
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The WebView's history goes into the same bundle that onCreate passes to restoreState.
        webView.saveState(outState);
    }

    @Override
    public void onBackPressed() {
        // Back steps through the page's history first and leaves the screen only when none is
        // left.
        if (webView.canGoBack()) {
            webView.goBack();
            return;
        }
        // super.onBackPressed still finishes this screen, and since no result was set the caller
        // gets RESULT_CANCELED.
        if (getIntent().getBooleanExtra("safe.start.main.on.back", false)) {
            TutorialActivity.startMainActivity(this);
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // After destroy the WebView must not be used again.
        webView.destroy();
        super.onDestroy();
    }

    @Override
    public final String getTrackingViewName() {
        return "safe_login_activity";
    }
}
