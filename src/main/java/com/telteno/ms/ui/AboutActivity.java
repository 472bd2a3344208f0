package com.telteno.ms.ui;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.telteno.ms.R;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.engine.RateAndReviewRequestManager;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FsmsUpdateInformation;
import com.telteno.ms.tracking.TrackableActivity;

import app.scan.ActivationCodes;
import app.scan.DeviceIdProvider2;
import app.scan.FcmHelper;
import app.scan.FeatureFlags;
import app.scan.PackageHelper;
import app.scan.PendingRequest;
import app.scan.ProtectionFeature;
import app.scan.ProtectionManager;
import app.scan.VirusScanManager;

public class AboutActivity extends TrackableActivity implements View.OnClickListener {

    /**
     * Set to empty in onCreate, so the emptiness check there keeps the legal notice row hidden and
     * without a listener, and the matching click branch is not reached.
     */
    private String legalUrl;

    private View rateButton;
    private View debugLabel;
    private View debugPanel;
    private View legalButton;

    /**
     * Counts taps on the version row. It is reset only in onCreate, not in onResume, so taps add
     * up across pauses of the same instance.
     */
    private int tapCount = 0;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UiHelper.lockOrientation(this);

        setContentView(R.layout.about);

        findViewById(R.id.about_f_secure_site).setOnClickListener(this);
        findViewById(R.id.about_privacy_policy).setOnClickListener(this);

        legalButton = findViewById(R.id.about_legal);
        legalButton.setOnClickListener(this);
        findViewById(R.id.about_version).setOnClickListener(this);

        // parental control does not have rate on play store button. Removing it
        rateButton = findViewById(R.id.about_rate_us);
        FeatureFlags.getInstance();
        // Under parental control the rate row and its divider are hidden and get no listener. The
        // rate branch in onClick can therefore only fire when parental control is off.
        if (!ProtectionFeature.PARENTAL_CONTROL.isActive(this)) {
            rateButton.setOnClickListener(this);
        } else {
            findViewById(R.id.about_rate_us_divider).setVisibility(View.GONE);
            rateButton.setVisibility(View.GONE);
        }

        legalUrl = "";

        if (!TextUtils.isEmpty(legalUrl)) {
            View legalNoticeButton = findViewById(R.id.about_legal_notice);
            legalNoticeButton.setVisibility(View.VISIBLE);
            legalNoticeButton.setOnClickListener(this);
        }
        tapCount = 0;
        debugPanel = findViewById(R.id.about_debug);
        debugPanel.setOnClickListener(this);
        debugLabel = findViewById(R.id.about_debug_label);
    }

    @Override
    public void onResume() {
        super.onResume();
        final Resources resources = getResources();

        try {
            // If the package lookup fails, the exception is swallowed and the version row keeps
            // whatever text the layout gave it. On success, the format string receives the version
            // name and the fixed partner label as its two arguments.
            final PackageInfo p = getPackageManager().getPackageInfo(getPackageName(), 0);
            setRowText(resources, View.VISIBLE, R.id.about_version, R.string.about_version,
                    p.versionName, "Partner");
        } catch (final PackageManager.NameNotFoundException e) {
        }

        // With no active scan listener the engine row is hidden. Passing label 0 is harmless
        // because setRowText resolves the label only for visible rows.
        final VirusScanManager p = ProtectionManager.getInstance().activeFeatureListener;
        if (p != null) {
            setRowText(resources, View.VISIBLE, R.id.about_malware_engine_version,
                    R.string.about_malware_engine_version, p.getToken());
        } else {
            setRowText(resources, View.GONE, R.id.about_malware_engine_version, 0);
        }

        // The browser version row appears only when the subscription's tier grants browsing
        // protection. If that browser package is not found, a fixed version string is shown
        // instead of hiding the row.
        if (ProtectionFeature.LicenseTier.fromSubscription().grantsAccess(this, ProtectionFeature.BROWSING_PROTECTION)) {
            final PackageInfo info = PackageHelper.getBrowserPackageInfo(MobileSecurityApplication.getContext());
            if (info != null) {
                setRowText(resources, View.VISIBLE, R.id.about_navigator_version,
                        R.string.about_navigator_version, info.versionName);
            } else {
                setRowText(resources, View.VISIBLE, R.id.about_navigator_version,
                        R.string.about_navigator_version, "2.0-528-gde0a511");
            }
        } else {
            setRowText(resources, View.GONE, R.id.about_navigator_version,
                    R.string.about_navigator_version, 0);
        }

        final String deviceId = DeviceIdProvider2.getDeviceId(this);
        // A null device id is shown as "-" so the format string always gets text.
        setRowText(resources, View.VISIBLE, R.id.about_device_id,
                R.string.about_device_id, deviceId == null ? "-" : deviceId);
        setRowText(resources, View.VISIBLE, R.id.about_subscription_id,
                R.string.about_subscription_id,
                ActivationCodes.formatCode(FsmsUpdateInformation.getInstance(this).getKey()));
        // Unlike the device id row above, this id is passed as returned, with no substitute for
        // null.
        setRowText(resources, View.VISIBLE, R.id.about_guid, R.string.about_guid,
                DeviceIdProvider2.getDeviceId(getApplicationContext()));

        // the push details are gathered, but only the registration status is shown
        final int registrationStatus = FcmHelper.getRegistrationStatus();
        final Object[] fcmDetails = new Object[4];
        fcmDetails[0] = FcmHelper.isPlayServicesAvailable(this);
        final String clientId = FcmHelper.getClientId(FeatureFlags.getInstance().context);
        fcmDetails[1] = clientId != null && clientId.length() != 0;
        fcmDetails[2] = ApplicationSettings.getInstance().getString(ApplicationSettings.Key.FCM_CLIENT_ID);
        fcmDetails[3] = ApplicationSettings.getInstance().getString(ApplicationSettings.Key.PUSH_CLIENT_ID);
        // Only the integer registration status reaches the screen, converted with String.valueOf
        // before formatting.
        setRowText(resources, View.VISIBLE, R.id.about_fcm, R.string.about_fcm,
                String.valueOf(registrationStatus));

        setRowText(resources, View.VISIBLE, R.id.about_copyright, R.string.about_copyright, "2021");

        // The text already shown in this view is reused both as the link label and, on release, as
        // the URL that is opened.
        final TextView privacyView = (TextView) findViewById(2131230746);
        final CharSequence privacyPolicyText = privacyView.getText();
        final Spannable spanableText = new SpannableString(
                privacyPolicyText);
        // An empty-URL span over the whole text only gives it link styling. The actual navigation
        // happens in the touch listener below.
        spanableText.setSpan(new URLSpan(""), 0, spanableText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        privacyView.setText(spanableText, TextView.BufferType.SPANNABLE);
        // The pressed-state copy keeps the link span and adds a gray background across the full
        // length.
        final Spannable highlightedSpanableText = new SpannableString(spanableText);
        highlightedSpanableText.setSpan(new BackgroundColorSpan(Color.GRAY), 0, spanableText.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        // Every event is consumed by returning true, so the TextView's own link and click handling
        // never run. Only the explicit performClick on release reaches click listeners.
        privacyView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View view, final MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // While the finger is down, the gray highlighted copy is displayed as
                        // press feedback.
                        privacyView.setText(highlightedSpanableText);
                        break;
                    case MotionEvent.ACTION_UP:
                        // On release the plain text is restored first, the view's text is opened
                        // as a URL, and performClick then reports the click.
                        privacyView.setText(spanableText, TextView.BufferType.SPANNABLE);
                        UiHelper.openUrl(AboutActivity.this, privacyPolicyText.toString());
                        view.performClick();
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        // A cancelled gesture restores the plain text without opening anything.
                        privacyView.setText(spanableText, TextView.BufferType.SPANNABLE);
                        break;
                    default:
                        break;
                }
                return true;
            }
        });

    }

    @Override
    public void onClick(final View v) {
        final int id = v.getId();
        if (id == R.id.about_f_secure_site) {
            UiHelper.openUrl(this, getString(R.string.about_f_secure_web_url));
        } else if (id == R.id.about_privacy_policy) {
            UiHelper.openUrl(this,
                    "https://www.vendor.example/legal/privacy/consumer/safe/partner-multi-device-security");
        } else if (id == legalButton.getId()) {
            startActivity(new Intent(this, LegalActivity.class)
            );
        } else if (id == R.id.about_legal_notice) {
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                    legalUrl));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            startActivity(intent);
        } else if (id == rateButton.getId()) {
            RateAndReviewRequestManager.requestReview(this);
        } else if (id == R.id.about_version) {
            // The count is not capped. From the seventh tap on, each tap sets both debug views
            // visible again, which has no further effect.
            tapCount++;
            if (tapCount >= 7) {
                debugPanel.setVisibility(View.VISIBLE);
                debugLabel.setVisibility(View.VISIBLE);
            }
        } else if (id == R.id.about_debug) {
            PendingRequest.shareLogs(this, "com.telteno.ms.frontier.sa2");
        }
    }

    @Override
    public void finish() {
        // The transition is overridden after super.finish so this screen's own exit animation
        // replaces the default.
        super.finish();
        overridePendingTransition(R.anim.inverted_task_return, R.anim.down_up_slide_exit);
    }

    /**
     * Fills one labelled row: the label string is formatted with args and the row's visibility is
     * set. The string is looked up only when visibility is VISIBLE, so hidden rows may pass label
     * 0 or no args, and their text stays unchanged.
     */
    private void setRowText(final Resources resources, final int visibility,
                            final int viewId, final int labelId, final Object... args) {
        final TextView view = (TextView) findViewById(viewId);
        if (visibility == View.VISIBLE) {
            view.setText(resources.getString(labelId, args));
        }
        view.setVisibility(visibility);
    }

    @Override
    public final String getTrackingViewName() {
        return "about_activity";
    }
}
