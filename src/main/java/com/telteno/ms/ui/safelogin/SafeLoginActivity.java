package com.telteno.ms.ui.safelogin;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.FragmentActivity;

import com.telteno.ms.R;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.ui.safelogin.SafeLoginCommon.SafeLoginState;
import com.telteno.ms.ui.tutorial.TutorialActivity;

import java.util.Map;
import java.util.UUID;

import app.scan.SafeLoginLauncher;

/**
 * Safe account sign-in. Shows the login server's page for the state in the extra
 * SafeLoginLauncher.EXTRA_LOGIN_STATE (sign-in when absent; the Safe home page for
 * STATE_SHOW_HOMEPAGE; otherwise the activation address that SafeLoginUrlUtility builds from the
 * state and the extras safe.create.account, safe.referrer and safe.attribution.id) in a WebView. Nothing here signs in: only the server's final redirect to
 * https://&lt;session id&gt; is read, its values are stored and the screen closes with result 1.
 * A redirect with an error, an abort or no usable values closes it with RESULT_CANCELED.
 */
public class SafeLoginActivity extends FragmentActivity {
    private static final String KEY_SESSION_ID = "safe.session.id";

    private WebView webView;
    private String sessionId;
    private SafeLoginState loginState;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.safe_login_activity);
        // The session id is the redirect host, so it must survive recreation.
        sessionId = savedInstanceState != null ? savedInstanceState.getString(KEY_SESSION_ID) : null;
        if (sessionId == null) {
            sessionId = UUID.randomUUID().toString();
        }

        Object state = getIntent().getSerializableExtra(SafeLoginLauncher.EXTRA_LOGIN_STATE);
        loginState = state instanceof SafeLoginState ? (SafeLoginState) state : SafeLoginState.STATE_LOGIN;

        webView = (WebView) findViewById(R.id.safe_login_web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url != null && url.startsWith("https://")
                        && SafeLoginUrlUtility.hostMatches(url, sessionId)) {
                    onLoginRedirect(url);
                    return true;
                }
                return false;
            }
        });
        if (savedInstanceState == null || webView.restoreState(savedInstanceState) == null) {
            webView.loadUrl(loginState == SafeLoginState.STATE_SHOW_HOMEPAGE
                    ? SafeLoginUrlUtility.getHomepageUrl()
                    : SafeLoginUrlUtility.buildActivationUrl(getIntent(), loginState, this, sessionId));
        }
    }

    private void onLoginRedirect(String url) {
        Map<ApplicationSettings.Key, Object> values = null;
        if (!SafeLoginUrlUtility.isAborted(url) && SafeLoginUrlUtility.getErrorCode(url) == null) {
            values = SafeLoginUrlUtility.extractSettingsFromUri(url, loginState);
        }
        // extractSettingsFromUri returns an empty map when user, licence or secret is missing; the
        // credentials-only upgrade brings no licence, only the client credentials.
        Object required = loginState == SafeLoginState.STATE_UPGRADE_TO_GET_CCR_CREDENTIALS
                ? ApplicationSettings.Key.CCR_CLIENT_UUID : ApplicationSettings.Key.SAFE_LICENSE_UUID;
        if (values == null || !values.containsKey(required)) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        ApplicationSettings settings = ApplicationSettings.getInstance();
        settings.beginBatch();
        for (Map.Entry<ApplicationSettings.Key, Object> value : values.entrySet()) {
            settings.put(value.getKey(), value.getValue());
        }
        settings.commitBatch();
        SafeLoginViewModel.handleRedirect(url);
        setResult(RESULT_FIRST_USER);
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_SESSION_ID, sessionId);
        webView.saveState(outState);
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
            return;
        }
        if (getIntent().getBooleanExtra("safe.start.main.on.back", false)) {
            TutorialActivity.startMainActivity(this);
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        webView.destroy();
        super.onDestroy();
    }
}
