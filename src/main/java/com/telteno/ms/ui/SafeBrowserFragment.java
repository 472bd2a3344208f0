/*
 * Shows the browsing-protection feature screen and keeps it current. Below Android M it binds to
 * SafeBrowsingService and registers a callback. The callback turns each progress report into an
 * IS_PROGRESSING message, and handleMessage uses it to grey out and relabel the stock browser row
 * during a scan. updateViews picks a child-profile layout or a normal layout, rebuilds the list of
 * allowed browsers plus a built-in Safe Browser entry, and on M and later shows setup guidance
 * when the default https handler is not BrowserActivity. Listeners added in onResume and removed
 * in onPause post CHECK_PROGRESS so the screen is rebuilt when the relevant settings change.
 */
package com.telteno.ms.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telteno.ms.R;
import com.telteno.browser.BrowserActivity;
import com.telteno.ms.browserhistory.ISafeBrowsingService;
import com.telteno.ms.browserhistory.ISafeBrowsingServiceCallback;
import com.telteno.ms.browserhistory.SafeBrowsingService;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.parentalcontrol.ParentalControlSettings;

import java.util.ArrayList;
import java.util.List;

import app.scan.ProtectionFeature;
import app.scan.MessageCallback;

public class SafeBrowserFragment extends BaseFeatureView implements View.OnClickListener, MessageCallback, Handler.Callback {

    private View browserContainer;

    private LinearLayout childContainer;

    private View browserInfoView;

    private ImageView statusIcon;
    private TextView statusText;
    private TextView browserDetailText;

    private TextView summaryText;

    private Button actionButton;

    private Activity activity;

    private final int defaultEventType = 0;
    private final int resumeEventType = 1;

    /**
     * Starts at 1 because handleMessage treats only state 0 as scanning, so the initial value
     * means not scanning.
     */
    private int lastState = 1;
    private int lastProgress = 0;

    /**
     * Set by addBrowserEntry to the row for the com.android.browser package; stays null if no such
     * package is listed, and then progress messages change nothing on screen.
     */
    private View browserRow = null;
    private String browserRowLabel = null;
    private LinearLayout browserList;

    @Override
    public final void onSettingChanged(final Object key) {
        // The key is compared by reference against the constant, and the message makes
        // handleMessage rerun updateViews.
        if (key == ApplicationSettings.Key.ENABLE_BROWSING_PROTECTION) {
            handler.sendEmptyMessage(CHECK_PROGRESS);
        }
    }

    @Override
    protected final String getLogTag() {
        return "SafeBrowserFragment";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * True only when bindService succeeded, which is attempted only below Android M. It gates
     * callback registration, progress handling and the unbind in onDestroyView.
     */
    private boolean serviceBound = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // On M and later the service is not bound; the screen relies on the default-browser check
        // in needsBrowserSetup instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            serviceBound = getActivity().bindService(new Intent(getActivity(),
                            SafeBrowsingService.class),
                    serviceConnection, Context.BIND_AUTO_CREATE);
        }
        final View view = inflater.inflate(R.layout.fragment_safebrowser,
                container, false);
        UiHelper.checkTag(view);
        ((ImageView) view.findViewById(R.id.feature_icon))
                .setImageResource(R.drawable.ic_icon_features_browser_120);
        statusIcon = ((ImageView) view.findViewById(R.id.status_icon));
        statusText = (TextView) view.findViewById(R.id.status_title);

        summaryText = (TextView) view.findViewById(R.id.status_detail_text);

        actionButton = (Button) view.findViewById(R.id.feature_status_button);
        actionButton.setOnClickListener(this);

        browserContainer = view.findViewById(R.id.browser_container);
        browserInfoView = view.findViewById(R.id.info_panel);
        browserDetailText = (TextView) view.findViewById(R.id.info_text);

        childContainer = (LinearLayout) view.findViewById(R.id.child_view_container);
        // Kept hidden until updateViews decides whether a browser list should be shown.
        childContainer.setVisibility(View.GONE);
        browserList = (LinearLayout) view.findViewById(R.id.browser_list);

        return view;
    }

    /**
     * Sends message 0, which equals CHECK_PROGRESS, so a change to the parental-control flag
     * rebuilds the screen the same way an application-setting change does.
     */
    private class ParentalControlSettingsChangedListener
            implements MessageCallback {

        @Override
        public final void onSettingChanged(final Object arg0) {
            if (arg0 == ParentalControlSettings.ParentalControlKey.PARENTAL_CONTROL_ENABLED) {
                handler.sendEmptyMessage(0);
            }
        }

    }

    @Override
    public void onDestroyView() {
        // The callback is unregistered before unbinding so the service stops calling into this
        // fragment. A RemoteException is ignored because the connection is being dropped anyway.
        if (serviceBound) {
            if (safeBrowsingService != null) {
                try {
                    safeBrowsingService.unregisterCallback(serviceCallback);
                } catch (RemoteException e) {
                }
            }
            getActivity().unbindService(serviceConnection);
            serviceBound = false;
        }

        super.onDestroyView();
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    private final ParentalControlSettingsChangedListener parentalControlListener = new ParentalControlSettingsChangedListener();

    @Override
    public void onResume() {
        super.onResume();
        // Listeners live only between onResume and onPause, so setting changes refresh the screen
        // only while it is in the foreground.
        ParentalControlSettings.getInstance().addListener(parentalControlListener);
        ApplicationSettings.getInstance().addListener(this);
        FeatureViewTitleTextSizeSetter.fitFeatureTitle(statusText);
        updateViews();
    }

    @Override
    public void onPause() {
        ParentalControlSettings.getInstance().removeListener(parentalControlListener);
        ApplicationSettings.getInstance().removeListener(this);
        // Drops queued CHECK_PROGRESS and progress messages so no view work runs after the
        // fragment is paused.
        handler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    @Override
    public void onClick(final View v) {
        // The toast text depends on whether parental control is the active protection.
        final int menuId = ProtectionFeature.PARENTAL_CONTROL.isActive(
                getActivity()) ? R.string.TOASTER_NAVIGATE_SECURING_DISABLE_PARENTAL_CONTROL
                : R.string.TOASTER_NAVIGATE_SECURING_DISABLE_HTTP;
        // When toastIfDisabled returns true, the click is consumed by the toast and nothing else
        // runs.
        if (UiHelper.toastIfDisabled((Context) MobileSecurityApplication
                .getInstance(), v, menuId)) {
            return;
        } else if (v.getId() == actionButton.getId()) {
            BrowserPackageInfo bpi = resolveDefaultBrowser(getActivity());
            String browserName = "";
            if (bpi != null) {
                Class<?> c = BrowserActivity.class;
                browserName = c.getName();
                if (browserName.equals(bpi.activityName)) {
                }
            }
            // With no default https handler, opening an https URL makes the system show its app
            // chooser. Otherwise the system settings open so the user can change the default app.
            if (bpi == null) {
                // show browser chooser
                Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com"));
                launchIntent(in);

            } else {
                // show setting list
                Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                launchIntent(intent);
            }
        }
    }

    @Override
    protected final ClickableSpan createLinkSpan() {
        ClickableSpan span = new ClickableSpan() {

            @Override
            public void onClick(View visibleLink) {
                // Uses the activity stored in onAttach.
                UiHelper.openQuickTips(activity, 0, null);
            }
        };
        return span;
    }

    /**
     * Holds the class name and application label of the activity that handles https links by
     * default.
     */
    private static class BrowserPackageInfo {
        final String activityName;
        final CharSequence label;

        public BrowserPackageInfo(String activityName, CharSequence label) {
            this.activityName = activityName;
            this.label = label;
        }
    }

    private ISafeBrowsingService safeBrowsingService = null;

    /**
     * Called by the service through the binder. It only posts state and progress as arg1 and arg2,
     * so the view changes happen in handleMessage.
     */
    private final ISafeBrowsingServiceCallback serviceCallback = new ISafeBrowsingServiceCallback.Stub() {
        @Override
        public final void onProgress(int state, int progress) {
            handler.sendMessage(handler.obtainMessage(IS_PROGRESSING, state, progress));
        }
    };

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // A connection is ignored if the fragment has already unbound.
            if (serviceBound) {
                safeBrowsingService = ISafeBrowsingService.Stub.asInterface(binder);
                try {
                    safeBrowsingService.registerCallback(serviceCallback);
                } catch (RemoteException e) {
                }
                // Rebuilds the screen so populateBrowserList can now ask the connected service for
                // allowed packages.
                updateViews();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            safeBrowsingService = null;
        }
    };

    /**
     * Inflates one browser row and appends it to browserList. The row's id is the hash of its
     * title, so two entries with the same title share an id. When the intent is null, the row
     * keeps the fragment as its click listener.
     */
    private void addBrowserEntry(String title, Drawable icon, final Intent i, String pack) {
        final View v = getActivity().getLayoutInflater().inflate(R.layout.browser_list_item, null);
        v.setOnClickListener(this);
        v.setId(title.hashCode());
        ((ImageView) v.findViewById(R.id.icon)).setImageDrawable(icon);
        TextView uriView = (TextView) v.findViewById(R.id.backgroundText);
        // Only the row for this package is remembered, together with its title, so handleMessage
        // can later restore the plain label.
        if ("com.android.browser".equals(pack)) {
            browserRow = v;
            browserRowLabel = title;
        }
        uriView.setText(title);
        // Replaces the fragment listener so tapping the row launches that app.
        if (i != null) {
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().startActivity(i);
                }
            });
        }
        browserList.addView(v);
    }

    /**
     * Clears the list, then adds one row per allowed package unless parental control is active. A
     * Safe Browser entry that opens BrowserActivity is always added last.
     */
    private void populateBrowserList() {
        browserList.removeAllViews();

        if (!ProtectionFeature.PARENTAL_CONTROL.isActive(getActivity())) {
            List<String> allowedPackages = null;
            if (safeBrowsingService != null) {
                try {
                    allowedPackages = safeBrowsingService.getAllowedPackages();
                } catch (RemoteException e) {
                }
            }
            // Without a connected service, or when the call fails, no package rows are added.
            if (allowedPackages == null) {
                allowedPackages = new ArrayList<String>();
            }
            PackageManager pm = getActivity().getPackageManager();
            for (String pack : allowedPackages) {
                try {
                    // Packages that are not installed throw NameNotFoundException and are skipped.
                    PackageInfo pi = pm.getPackageInfo(pack, 0);
                    Intent i = pm.getLaunchIntentForPackage(pi.packageName);
                    addBrowserEntry((String) pi.applicationInfo.loadLabel(pm),
                            pi.applicationInfo.loadIcon(pm), i, pack);
                } catch (PackageManager.NameNotFoundException e) {
                }
            }
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClass(getActivity().getApplicationContext(), BrowserActivity.class);
        Resources res = getResources();
        addBrowserEntry("Safe Browser", res.getDrawable(R.drawable.f_remote_features_browser_24),
                intent, null);
    }

    /**
     * Message codes read by handleMessage; CHECK_PROGRESS reruns updateViews.
     */
    private static final int CHECK_PROGRESS = 0;

    private static final int IS_PROGRESSING = 1;

    private static final int IS_NETWORK_ERROR = 2;

    /**
     * Returns false for any unknown code so the message counts as unhandled.
     */
    @Override
    public boolean handleMessage(final Message msg) {
        boolean proceed = true;
        switch (msg.what) {
        case CHECK_PROGRESS:
            updateViews();
            break;
        case IS_PROGRESSING:
            // Progress that arrives after the fragment has unbound is ignored.
            if (!serviceBound) {
                break;
            }
            lastState = msg.arg1;
            lastProgress = msg.arg2;

            if (browserRow != null) {
                TextView uriView = (TextView) browserRow.findViewById(R.id.backgroundText);
                // State 0 means scanning. For a label "Browser" and progress 42, the row reads
                // "Browser [" + scanning title + "  42]", greyed and disabled. Any other state
                // restores the label, black text and clickability.
                if (lastState == 0) {
                    uriView.setText(String.format(browserRowLabel + " [%s  %d]", getActivity()
                            .getResources().getString(R.string.fsmobilesecurity_scanning_title),
                            lastProgress));
                    browserRow.setEnabled(false);
                    uriView.setTextColor(0xffbfbfbf);

                } else {
                    uriView.setText(browserRowLabel);
                    browserRow.setEnabled(true);
                    uriView.setTextColor(0xff000000);
                }
            }
            break;
        case IS_NETWORK_ERROR:
            int duration = Toast.LENGTH_LONG;
            Toast toast = Toast.makeText(getActivity(), R.string.TOAST_BROWSER_NETWORK_ERROR,
                    duration);
            toast.show();
            break;
        default:
            proceed = false;
        }
        return proceed;
    }

    /**
     * Picks one of two layouts. Signed-in child profiles always see the list and no status icon.
     * Otherwise the status, list and setup panel follow the active protections and the
     * default-browser check.
     */
    private void updateViews() {
        boolean isEnabled = false;
        final Resources res = getResources();
        final String modeLinkText = getString(R.string.common_feature_title_safe);
        // The child layout needs both flags to be true.
        if (ApplicationSettings.getInstance().getBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING)
                && ApplicationSettings.getInstance().getBoolean(ApplicationSettings.Key.IS_SAFE_USER_PROFILE_TYPE_CHILD)) {
            statusText.setText(res.getString(R.string.common_feature_title_safe));
            childContainer.setVisibility(View.VISIBLE);
            populateBrowserList();

            statusIcon.setVisibility(View.GONE);
            summaryText.setText(getString(R.string.ui_feature_safebrowser_description_child,
                    modeLinkText));
            browserContainer.setVisibility(View.GONE);

            statusText.setTextColor(getResources().getColor(android.R.color.black));
        } else {

            summaryText.setText(getString(R.string.ui_feature_safebrowser_description,
                    modeLinkText, modeLinkText));
            // The title is only fitted below API 23.
            if (Build.VERSION.SDK_INT < 23) {
                fitStatusTitle(summaryText);
            }
            // The screen counts as protected when either browsing protection or parental control
            // is active.
            if (ProtectionFeature.BROWSING_PROTECTION.isActive(getActivity())
                    || ProtectionFeature.PARENTAL_CONTROL.isActive(getActivity())) {
                statusIcon.setImageResource(R.drawable.status_protected);

                statusText.setText(res.getString(R.string.common_feature_title_safe));

                childContainer.setVisibility(View.VISIBLE);
                populateBrowserList();
                isEnabled = true;
            } else {
                statusIcon.setImageResource(R.drawable.status_suspended);
                statusText.setText(res.getString(R.string.common_feature_status_off));

                childContainer.setVisibility(View.GONE);
            }
            if (needsBrowserSetup(getActivity())) {
                browserContainer.setVisibility(View.VISIBLE);

                BrowserPackageInfo bpi = resolveDefaultBrowser(getActivity());
                // A null result means the system chooser handles https links, so only an info text
                // is shown. When some other app is the default, its label is named and isEnabled
                // is cleared, so the status colour shows off even though protection is active.
                if (bpi == null) {
                    browserInfoView.setVisibility(View.GONE);
                    browserDetailText.setText(getString(R.string.ui_feature_safebrowser_browser_chooser_info,
                            getString(R.string.common_feature_title_standard)));
                } else {
                    browserInfoView.setVisibility(View.VISIBLE);
                    browserDetailText.setText(getString(R.string.ui_feature_safebrowser_browser_broken,
                            bpi.label, getString(R.string.common_feature_title_safe),
                            getString(R.string.common_feature_title_standard)));
                    isEnabled = false;
                }
            } else {
                browserContainer.setVisibility(View.GONE);
            }
            statusText.setTextColor(getResources().getColor(
                    isEnabled? R.color.feature_screen_text_status_on
                            : R.color.feature_screen_text_status_off));
        }

    }

    /**
     * Returns false below Android M or while parental control is active. Otherwise it returns true
     * when there is no default https handler, or when the default is not BrowserActivity.
     */
    public static boolean needsBrowserSetup(final Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        if (ProtectionFeature.PARENTAL_CONTROL.isActive(context)) {
            return false;
        }
        BrowserPackageInfo bpi = resolveDefaultBrowser(context);
        if (bpi == null) {
            return true;
        }
        String ourName = BrowserActivity.class.getName();
        if (!ourName.equals(bpi.activityName)) {
            return true;
        }
        return false;
    }

    @Override
    public final String getTrackingName() {
        return "safebrowser";
    }

    /**
     * Resolves an https VIEW intent with MATCH_DEFAULT_ONLY. If the match is the platform
     * ResolverActivity or a vendor resolver activity, no default is set and null is returned.
     * Otherwise the class name and label of the matching activity are returned.
     */
    private static BrowserPackageInfo resolveDefaultBrowser(final Context context) {

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com"));
        PackageManager pm = context.getPackageManager();
        ResolveInfo ri = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (ri != null) {
            String resolverActivityName = ri.activityInfo.name;
            Class<?> resolverActivityClass;
            try {
                // Class.forName throws if the class is absent. That exception is rethrown
                // unchecked below rather than treated as having no default.
                resolverActivityClass = Class.forName("com.android.internal.app.ResolverActivity");
                String chooserName = resolverActivityClass.getName();
                if (!resolverActivityName.equals(chooserName)
                        && !ri.activityInfo.name
                                .equals("com.huawei.android.internal.app.HwResolverActivity")) {
                    CharSequence label = pm
                            .getApplicationLabel(ri.activityInfo.applicationInfo);
                    BrowserPackageInfo info = new BrowserPackageInfo(ri.activityInfo.name, label);
                    return info;
                }
            } catch (Throwable e) {
                // Any Throwable, checked ones included, propagates to the caller without a throws
                // clause.
                throw sneakyThrow(e);
            }
            return null; // choice dialog

        }
        return null;
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // Generic type erasure makes this cast a no-op, so the original exception object is thrown
        // unchanged. The RuntimeException return type only lets callers write "throw
        // sneakyThrow(e)".
        throw (T) thrown;
    }
}
