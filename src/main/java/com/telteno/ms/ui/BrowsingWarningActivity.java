/*
 * Shows a blocked-browsing warning over a full-screen activity. An intent extra decides which
 * dialog opens: a degraded-protection dialog, or the nested BlockedPageWarningDialog, which shows
 * a shortened form of the blocked URL. Any result reported back through onDialogResult closes this
 * activity and calls startMainActivity, which opens MainActivity only when the SDK level and
 * parental-control checks allow it.
 */
package com.telteno.ms.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.telteno.browser.BrowserActivity;
import com.telteno.ms.R;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.ui.dialogs.BPDegradedDialog;
import com.telteno.ms.ui.dialogs.BaseDialog;

import app.scan.FeatureFlags;
import app.scan.ProtectionFeature;

public class BrowsingWarningActivity extends BaseFullScreenActivity implements BaseDialog.DialogResultListener {
    public BrowsingWarningActivity() {
        super((byte) 0);
    }

    @Override
    public final String getTrackingViewName() {
        return "browser_warning_activity";
    }

    @Override
    public void showDialogs() {
        super.showDialogs();

        // Each dialog is looked up by its tag before one is created, so calling showDialogs again
        // does not stack a second copy. This covers the case where the FragmentManager has already
        // restored the dialog after recreation.
        FragmentManager fragmentManager = getSupportFragmentManager();
        Intent intent                  = getIntent();

        if (null != intent) {
            if (intent.getBooleanExtra("extra_show_degrade", false)) {
                if (null == fragmentManager.findFragmentByTag("dialog.degrade")) {
                    BPDegradedDialog dialog = new BPDegradedDialog();
                    dialog.setShowsDialog(true);
                    dialog.show(getSupportFragmentManager(), "dialog.degrade");
                }
            } else {
                if (null == fragmentManager.findFragmentByTag(BlockedPageWarningDialog.DIALOG_TAG)) {
                    Bundle args = new Bundle();
                    // The URL from "extra_url" is passed on unchanged; if the extra is missing,
                    // null is stored, which onCreateView turns into an empty string.
                    args.putString(BlockedPageWarningDialog.KEY_URL_TO_AUTO_OPEN, intent.getStringExtra("extra_url"));

                    BlockedPageWarningDialog dialog = BlockedPageWarningDialog.newInstance(args);
                    dialog.setShowsDialog(true);
                    dialog.show(getSupportFragmentManager(), BlockedPageWarningDialog.DIALOG_TAG);
                }
            }
        }
    }

    // this screen has no parent screen
    @Override
    protected final String createDialog(String screenName) {
        return null;
    }

    @Override
    public final void onDialogResult(String dialogTag, int dialogResult, Bundle dialogResultExtras) {
        // Every tag and result is handled the same way: this screen is finished first, and
        // startMainActivity decides whether anything else opens.
        finish();
        startMainActivity(this);
    }

    /**
     * Formats the URL passed under KEY_URL_TO_AUTO_OPEN into the blocked-site message. That URL is
     * only displayed; the yes button opens BrowserActivity without it.
     */
    public static class BlockedPageWarningDialog extends BaseDialog implements View.OnClickListener {

        public static final String DIALOG_TAG                  = "dialog.blocked";
        static final      String KEY_URL_TO_AUTO_OPEN          = "arg.blocked_url";
        public static final int    MAX_ALLOWED_URL_LENGTH_IN_UI = 30;

        public static BlockedPageWarningDialog newInstance(Bundle arguments) {
            BlockedPageWarningDialog dialog = new BlockedPageWarningDialog();
            dialog.setArguments(arguments);

            return dialog;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Style 1 is DialogFragment.STYLE_NO_TITLE, and theme 0 keeps the default dialog
            // theme.
            this.setStyle(1, 0);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View  v    = inflater.inflate(R.layout.dialog_bp_warning_240x320, container);
            String url = null;

            if (null != getArguments()) {
                url = getArguments().getString(KEY_URL_TO_AUTO_OPEN, null);
            }

            if (null == url) {
                url = "";

            } else {
                int protDivPos = url.indexOf("://");
                if (protDivPos != -1) {
                    url = url.substring(protDivPos + "://".length());
                }

                if (url.length() > MAX_ALLOWED_URL_LENGTH_IN_UI) {
                    int nextSlashPos = url.indexOf('/');
                    if (nextSlashPos != -1) {

                        if (nextSlashPos >= MAX_ALLOWED_URL_LENGTH_IN_UI) {
                            url = url.substring(0, nextSlashPos);
                        } else {
                            url = url.substring(0, MAX_ALLOWED_URL_LENGTH_IN_UI) + "\u2026";
                        }
                    }

                } else if (url.endsWith("/")) {
                    // URLs of 30 characters or fewer only lose a trailing slash, so "example.com/"
                    // is shown as "example.com".
                    url = url.substring(0, url.length() - 1);
                }
            }

            final String body = getString(R.string.msg_blocked_site_with_args, new Object[]{ url });

            TextView tv = (TextView) v.findViewById(R.id.msg_url);
            tv.setText(body);

            tv = (TextView) v.findViewById(R.id.msg_2_txt);
            final CharSequence tmpl2 = tv.getText();
            // Every "%s" in the layout's second message is replaced with the application name.
            tv.setText(((String) tmpl2).replaceAll("%s", getString(R.string.app_name)));

            v.findViewById(R.id.btn_yes).setOnClickListener(this);
            v.findViewById(R.id.btn_no).setOnClickListener(this);

            FeatureFlags.getInstance();

            return v;
        }

        @Override
        public void onClick(View v) {
            // Both buttons dismiss the dialog; only the yes button first starts BrowserActivity.
            // It does so through the application context, which is not an activity context and so
            // needs FLAG_ACTIVITY_NEW_TASK.
            if (v.getId() == R.id.btn_yes) {
                Context context = MobileSecurityApplication.getAppContext();
                Intent intent   = new Intent(Intent.ACTION_MAIN);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setClass(context, BrowserActivity.class);

                startActivity(intent);
            }

            dismiss();
        }
    }

    /**
     * MainActivity is started only when the SDK level is at least M and parental control is not
     * active; otherwise nothing is launched. FLAG_ACTIVITY_NEW_TASK lets a non-activity context
     * start it, and FLAG_ACTIVITY_CLEAR_TOP clears activities above an existing MainActivity in
     * its task.
     */
    public static void startMainActivity(Context context) {
        boolean isDeviceLocked       = Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
        boolean isParentalControlOn  = ProtectionFeature.PARENTAL_CONTROL.isActive(context);

        boolean launchImmediately = isDeviceLocked || isParentalControlOn;

        if (!launchImmediately) {
            Intent intent = new Intent(context.getApplicationContext(), MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("intent_show_sb", true);
            context.startActivity(intent);
        }
    }
}
