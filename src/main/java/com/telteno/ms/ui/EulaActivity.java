/*
 * Shows the EULA acceptance screen and then routes the user to the next screen. onCreate starts a
 * background fetch of the latest EULA version and, if the EULA was already accepted, goes straight
 * to launchNextScreen without building the layout. Otherwise it shows the terms and privacy links,
 * an optional custom-terms checkbox that gates the accept button, and an opt-in statistics
 * checkbox. Accepting stores the tracking choice, the fetched version and the acceptance flag,
 * then calls launchNextScreen. launchNextScreen first requests missing runtime permissions, then
 * waits while an attribution fetch started from onResume is still running, and finally starts the
 * welcome, login or loginless SMS screen and finishes.
 */
package com.telteno.ms.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telteno.ms.R;
import com.telteno.ms.engine.RuntimePermissionCategory;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.ServiceState;
import com.telteno.ms.tracking.TrackableActivity;
import com.telteno.ms.tracking.TrackingHelper;
import com.telteno.ms.ui.safelogin.SafeLoginActivity;

import java.util.Arrays;
import java.util.concurrent.Executors;

import app.scan.AttributionFetcher;
import app.scan.DeviceIdProvider2;
import app.scan.EulaVersionFetcher;
import app.scan.FeatureFlags;
import app.scan.NotificationManagerHelper;
import app.scan.ReferrerHelper;
import app.scan.DeviceLimitState;

public class EulaActivity extends TrackableActivity
        implements View.OnClickListener, AttributionFetcher.Callback, UiHelper.ITextViewLinkCallback {

    private Button acceptButton;

    private TextView privacyLinkView;
    private TextView termsLinkView;
    private LinearLayout customTermsView;
    private LinearLayout statisticsContainer;
    private TextView statisticsTextView;

    /**
     * Set when navigation is requested while the attribution fetch is running. onAttributionResult
     * consumes it and retries navigation.
     */
    private boolean pendingNavigation;
    private AttributionFetcher attributionFetcher;
    /**
     * permissionsGranted is set only by an accepted permission result. It feeds the loginless SMS
     * skip-waiting extra.
     */
    private boolean permissionsGranted;
    /**
     * Once true, launchNextScreen no longer checks permissions for the rest of this instance.
     */
    private boolean permissionsChecked;
    /**
     * True while the permission activity is open. It stops a second request from being stacked by
     * a repeated launchNextScreen call.
     */
    private boolean permissionRequestPending;
    private boolean hasCustomTerms;
    private boolean loaded;
    private boolean customTermsDisabled;
    /**
     * Stays null until RefreshLatestEulaVersionTask completes. An accept before then stores no
     * version and passes null to the tracking event.
     */
    private String eulaVersion;

    private final String termsStateKey = "eula_state_terms";
    private final String customTermsStateKey = "eula_state_terms_custom";
    private final String statisticsStateKey = "eula_state_statistics";

    /**
     * doInBackground fetches the version off the UI thread. onPostExecute runs on the UI thread,
     * so writing eulaVersion there does not race with the click handlers.
     */
    class RefreshLatestEulaVersionTask extends AsyncTask {
        private EulaActivity activity = EulaActivity.this;

        @Override
        protected Object doInBackground(Object[] args) {
            return EulaVersionFetcher.fetchLatestVersion(activity);
        }

        @Override
        protected void onPostExecute(Object result) {
            final String eulaVersion = (String)result;
            activity.eulaVersion = eulaVersion;
            // A null or empty version is kept but not tracked.
            if (!TextUtils.isEmpty(activity.eulaVersion)) {
                TrackingHelper.getInstance().trackEvent(56, activity.eulaVersion);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The task is started before the accepted check, so it runs on every creation, including
        // when the screen is skipped.
        new RefreshLatestEulaVersionTask().execute(new Void[0]);

        attributionFetcher = new AttributionFetcher(this, this);
        // The EULA reads the install referrer; it is asked for until one is stored.
        if (ReferrerHelper.isReferrerEmpty()) {
            ReferrerHelper.fetchInstallReferrer(this);
        }

        FeatureFlags.getInstance();
        customTermsDisabled = !"".isEmpty() && !"".isEmpty();

        FeatureFlags.getInstance();
        loaded = false;

        // When the EULA is already accepted, no views are created and every view field stays null.
        // The null checks in onSaveInstanceState rely on that.
        if (ApplicationSettings.getInstance().getBoolean(ApplicationSettings.Key.IS_INITIAL_EULA_ACCEPTED)) {
            launchNextScreen(false);
        } else {
            setContentView(R.layout.eula_activity);
            UiHelper.lockOrientation(this);
            findViewById(R.id.root);
            findViewById(R.id.r);

            termsLinkView = (TextView)findViewById(R.id.eula_terms_link);
            UiHelper.setHtmlWithLinks(termsLinkView, getString(R.string.eula_terms, getString(R.string.eula_terms_link)), this);
            termsLinkView.setMovementMethod(LinkMovementMethod.getInstance());

            hasCustomTerms = "".length() > 0;

            if (hasCustomTerms) {
                boolean skipCustomTerms = false;
                if (!customTermsDisabled) {
                    FeatureFlags.getInstance();
                    skipCustomTerms = !"".isEmpty() && !"".isEmpty();
                }
                if (!skipCustomTerms) {
                    customTermsView = (LinearLayout)findViewById(R.id.eula_activity_checkbox_child);
                    customTermsView.setOnClickListener(this);
                    customTermsView.setVisibility(View.VISIBLE);
                    // The checkbox starts from the persisted acceptance. A saved instance state
                    // below overrides it with the on-screen selection.
                    customTermsView.setSelected(ApplicationSettings.getInstance().getBoolean(ApplicationSettings.Key.CUSTOM_TERM_ACCEPTANCE));
                    TextView customTermsText = (TextView)customTermsView.findViewById(R.id.text1);
                    customTermsText.setMovementMethod(LinkMovementMethod.getInstance());
                    UiHelper.setHtmlWithLinks(customTermsText, getString(R.string.eula_custom_terms, ""), this);
                }
            }

            statisticsContainer = (LinearLayout)findViewById(R.id.eula_activity_checkbox_statistics);
            statisticsContainer.setOnClickListener(this);
            statisticsTextView = (TextView)statisticsContainer.findViewById(R.id.text1);
            statisticsTextView.setText(getString(R.string.eula_statistics_item_text));
            // The label is clickable too. onClick maps a click on text1 to its parent row.
            statisticsTextView.setOnClickListener(this);

            // Statistics consent is restored only when tracking is available and the row is hidden
            // otherwise. A fresh screen always starts unselected, so consent is opt-in.
            if (savedInstanceState != null) {
                if (TrackingHelper.isTrackingAvailable()) {
                    statisticsContainer.setSelected(savedInstanceState.getBoolean(statisticsStateKey));
                } else {
                    statisticsContainer.setVisibility(View.GONE);
                }
                if (customTermsView != null) {
                    customTermsView.setSelected(savedInstanceState.getBoolean(customTermsStateKey));
                }
            } else if (TrackingHelper.isTrackingAvailable()) {
                statisticsContainer.setSelected(false);
            } else {
                statisticsContainer.setVisibility(View.GONE);
            }

            acceptButton = (Button)findViewById(R.id.eula_activity_accept_button);
            acceptButton.setOnClickListener(this);

            privacyLinkView = (TextView)findViewById(R.id.eula_privacy_link);
            privacyLinkView.setMovementMethod(LinkMovementMethod.getInstance());
            UiHelper.setHtmlWithLinks(privacyLinkView, getString(R.string.eula_privacy_link_text,
                    "https://www.vendor.example/en/legal/privacy/consumer/partner-multi-device-security"), this);

            // Sets the accept button's initial enabled state from the custom-terms selection
            // restored or read above.
            updateAcceptButton();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Both views may be null when onCreate skipped the layout because the EULA was already
        // accepted.
        if (customTermsView != null) {
            outState.putBoolean(customTermsStateKey, customTermsView.isSelected());
        }
        if (statisticsContainer != null) {
            outState.putBoolean(statisticsStateKey, statisticsContainer.isSelected());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Acceptance is re-checked on every resume. This is also how navigation continues after
        // the permission activity returns, because by then the permission step is marked done.
        if (ApplicationSettings.getInstance().getBoolean(ApplicationSettings.Key.IS_INITIAL_EULA_ACCEPTED)) {
            launchNextScreen(false);
        } else {
            final FeatureFlags featureFlags = FeatureFlags.getInstance();
            // An attribution fetch is considered only if the flag resource array contains the
            // safe-login-only type, the referrer has a utm_term, the device limit state is still
            // Undefined, and the intent lacks the "lfh78fb" extra.
            if (Arrays.asList(featureFlags.resources.getStringArray(2130837504)).contains("ACTIVATION_TYPE_SAFE_LOGIN_ONLY") &&
                    !ReferrerHelper.isParamMissing("utm_term") &&
                    DeviceLimitState.getInstance().updateInfo.getState() == ServiceState.Undefined &&
                    !getIntent().getBooleanExtra("lfh78fb", false)) {

                final String promoId = ReferrerHelper.getPromoId(this);
                if (!TextUtils.isEmpty("") &&
                        !TextUtils.isEmpty("https://attr.vendor.example/attr/v1/attributes") &&
                        !attributionFetcher.running) {
                    attributionFetcher.running = true;
                    attributionFetcher.attempts = 3;
                    attributionFetcher.promoId = promoId;

                    // The single-thread executor is created lazily and reused across resumes, so
                    // at most one fetch runs at a time.
                    if (attributionFetcher.executor == null) {
                        attributionFetcher.executor = Executors.newSingleThreadExecutor();
                    }
                    attributionFetcher.executor.submit(attributionFetcher);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        if (attributionFetcher != null) {
            // The fetcher is cancelled with false on destroy.
            attributionFetcher.cancel(false);
        }
        super.onDestroy();
    }

    private void updateAcceptButton() {
        // Accept is disabled only when the custom-terms row exists, is unselected and custom terms
        // are not disabled. With no custom-terms row, accept is always enabled.
        if (customTermsView != null &&
                !customTermsView.isSelected() &&
                !customTermsDisabled) {
            acceptButton.setEnabled(false);
        } else {
            acceptButton.setEnabled(true);
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // Both checkbox rows use the same text1 id for their label, so the parent row's id decides
        // which checkbox was meant.
        if (viewId == R.id.text1) {
            if (((View)v.getParent()).getId() == R.id.eula_activity_checkbox_statistics) {
                viewId = R.id.eula_activity_checkbox_statistics;
            } else {
                viewId = R.id.eula_activity_checkbox_child;
            }
        }

        ApplicationSettings settings = ApplicationSettings.getInstance();
        if (viewId == R.id.eula_activity_checkbox_child) {
            customTermsView.setSelected(!customTermsView.isSelected());
            // The custom-terms choice is persisted on every toggle. The statistics choice is
            // stored only when accept is pressed.
            settings.setString(ApplicationSettings.Key.CUSTOM_TERM_ACCEPTANCE,
                    settings.serializer.serialize(Boolean.valueOf(customTermsView.isSelected()), boolean.class));
            updateAcceptButton();
        } else if (viewId == R.id.eula_activity_checkbox_statistics) {
            statisticsContainer.setSelected(!statisticsContainer.isSelected());
        } else if (viewId == R.id.eula_activity_accept_button) {
            final boolean tracking = statisticsContainer.isSelected();
            // The tracking flag is written inside a batch that is committed before the acceptance
            // flag is set.
            settings.beginBatch();
            settings.setString(ApplicationSettings.Key.TRACKING_ALLOWED,
                    settings.serializer.serialize(Boolean.valueOf(tracking), boolean.class));
            settings.commitBatch();

            if (!TextUtils.isEmpty(eulaVersion)) {
                ApplicationSettings.getInstance().setString(ApplicationSettings.Key.ACCEPTED_EULA_VERSION, eulaVersion);
            }
            // Written after the tracking choice and version. Once set, both onCreate and onResume
            // skip this screen and navigate onward.
            settings.setInitialEulaAccepted();

            new NotificationManagerHelper(this).notificationManager.cancel(-51);
            launchNextScreen(true);
            // Runs after launchNextScreen, which may already have called finish. finish does not
            // stop this method, so the event is still sent.
            TrackingHelper.getInstance().trackEvent(57, eulaVersion);
        }
    }

    @Override
    public final void onLinkClick(View view, URLSpan span) {
        // A link click is tracked only when the EULA version is known. The privacy link and every
        // other link send different events.
        if (!TextUtils.isEmpty(eulaVersion) &&
                span != null &&
                !TextUtils.isEmpty(span.getURL())) {
            if (span.getURL().equals("https://www.vendor.example/en/legal/privacy/consumer/partner-multi-device-security")) {
                TrackingHelper.getInstance().trackEvent(60, eulaVersion);
            } else {
                TrackingHelper.getInstance().trackEvent(59, eulaVersion);
            }
        }

        UiHelper.openUrl(this, span.getURL());
    }

    @Override
    public final void onAttributionResult(String result) {
        // A null result is not reported, but deferred navigation still resumes.
        if (result != null) {
            ReferrerHelper.reportSource(this, result);
        }
        if (pendingNavigation) {
            // Cleared before navigating, so a second callback cannot launch the next screen twice.
            pendingNavigation = false;
            launchNextScreen(true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Matches the request code used in launchNextScreen.
            case 48711: {
                permissionRequestPending = false;
                // RESULT_OK and the custom result code 2 both count as granted. RESULT_CANCELED
                // closes the screen. Any other code leaves permissionsChecked false, so the next
                // launchNextScreen asks again.
                if ((resultCode == RESULT_OK) || (resultCode == 2)) {
                    permissionsGranted = true;
                    permissionsChecked = true;
                } else if (resultCode == RESULT_CANCELED) {
                    finish();
                }
                break;
            }
        }
    }

    /**
     * queryPerms is true only for calls made right after an accept. It affects only the
     * skip-waiting extra given to the loginless SMS screen.
     */
    private void launchNextScreen(boolean queryPerms) {
        final Intent intent = getIntent();
        // An intent with the "lfh78fb" extra bypasses permissions, attribution and routing, and
        // returns to MainActivity with CLEAR_TOP.
        if (intent.getBooleanExtra("lfh78fb", false)) {
            Intent main = new Intent(this, MainActivity.class);
            main.setAction(Intent.ACTION_MAIN);
            main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(main);
            finish();
            return;
        }
        if (!permissionsChecked) {
            RuntimePermissionCategory runtimePermSet = RuntimePermissionCategory.STARTUP;
            if (customTermsDisabled && ApplicationSettings.getInstance().getBoolean(ApplicationSettings.Key.CUSTOM_TERM_ACCEPTANCE)) {
                runtimePermSet = RuntimePermissionCategory.STARTUP;
            }
            // A request already in flight makes this call a no-op. After the result comes back,
            // the next call proceeds past this block.
            if (runtimePermSet.hasMissingPermissions(this)) {
                if (permissionRequestPending) {
                    return;
                }
                permissionRequestPending = true;
                final Intent permissionRequest = new Intent(this, RuntimePermissionsActivity.class);
                permissionRequest.putExtra("permission_query_category", runtimePermSet.ordinal());
                startActivityForResult(permissionRequest, 48711);
                return;
            } else {
                permissionsChecked = true;
            }
        }

        // Navigation is deferred while the attribution fetch runs. onAttributionResult calls this
        // method again when the fetch ends.
        if (attributionFetcher.running) {
            pendingNavigation = true;
        } else {
            final String deviceId = DeviceIdProvider2.getDeviceId(this);
            boolean launchLoginless = false;
            boolean launchSms = false;

            final FeatureFlags featureFlags = FeatureFlags.getInstance();
            // Loginless is chosen only when there is no device id, the safe-login-only type is
            // configured, the app is not activated, and no activation code is stored.
            if ((deviceId == null) && (Arrays.asList(featureFlags.resources.getStringArray(2130837504)).contains("ACTIVATION_TYPE_SAFE_LOGIN_ONLY"))) {
                if (FeatureFlags.isActivated() ||
                        !TextUtils.isEmpty(ApplicationSettings.getInstance().
                                getString(ApplicationSettings.Key.SAFE_ACTIVATION_CODE))) {
                    launchLoginless = false;
                } else {
                    launchLoginless = true;
                }
            }

            boolean hasProvidedReferrer = false;
            final Intent welcomeIntent = new Intent();
            if ( (!"https://activation.vendor.example/activate/v2/".isEmpty())
                    && !ReferrerHelper.isReferrerEmpty()) {
                final String attrId = ReferrerHelper.getReferrerParam("utm_term");
                if (!TextUtils.isEmpty(attrId)) {
                    // A referrer generated by the launcher does not count as provided, but its
                    // attribution id is still passed on.
                    hasProvidedReferrer = ReferrerHelper.isLauncherGenerated() ? false : true;
                    welcomeIntent.putExtra("safe.attribution.id", attrId);
                }
                welcomeIntent.putExtra("safe.referrer", ReferrerHelper.getReferrer());
            }
            // Example: with no device id missing and no provided referrer, both flags are false,
            // so the welcome screen starts in a cleared new task.
            if (!launchLoginless && !hasProvidedReferrer) {
                welcomeIntent.setClass(getApplicationContext(), SafeWelcomeActivity.class);
                welcomeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(welcomeIntent);
            } else {
                final Intent safeLoginIntent = welcomeIntent;
                // SafeLoginActivity is chosen when a referrer was provided, when custom terms are
                // not disabled, or when custom terms were not accepted. Only the remaining case
                // goes to the loginless SMS waiting screen.
                if (hasProvidedReferrer || !customTermsDisabled || !(ApplicationSettings.getInstance().getBoolean(ApplicationSettings.Key.CUSTOM_TERM_ACCEPTANCE))) {
                    safeLoginIntent.setClass(getApplicationContext(), SafeLoginActivity.class);
                    safeLoginIntent.putExtra("safe.create.account", false);
                    safeLoginIntent.putExtra("safe.start.main.on.back", false);
                } else {
                    safeLoginIntent.setClass(getApplicationContext(), LoginlessSmsWaitingActivity.class);
                    // Example: if the EULA was accepted on an earlier run (queryPerms false) and
                    // permissions were already present (permissionsGranted false), skip-waiting is
                    // true.
                    safeLoginIntent.putExtra("extra_loginless_sms_skip_waiting", !(queryPerms || permissionsGranted));
                }
                startActivity(safeLoginIntent);
            }
            // Every routing branch ends here, so the EULA screen leaves the back stack once the
            // next screen starts.
            finish();
        }
    }

    @Override
    public final String getTrackingViewName() { return "eula_activity"; }
}
