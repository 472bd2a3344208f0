/*
 * Runs the main screen: it picks a page from launch intent extras or saved state, shows it through
 * PageNavigator and keeps the warning badges of the menu pages up to date. The setting listeners,
 * the connectivity receiver and the push receiver are all registered in onResume and removed in
 * onPause. They only post message codes to one Handler, and handleMessage does the actual work on
 * the main thread, skipping UI updates while the paused flag is set. Navigation requested while
 * paused is parked in pendingPage and applied in onResumeFragments. The activity also creates,
 * feeds and tears down the headless purchase fragment used for in-app billing, and it routes
 * activity results either to that fragment or to the current page.
 */
package com.telteno.ms.ui;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.telteno.ms.R;
import com.telteno.ms.engine.ApplicationStartupDialogType;
import com.telteno.ms.engine.ApplicationStartupDialogTypeProvider;
import com.telteno.ms.push.PushMessageProcessor;
import com.telteno.ms.push.PushNotificationMessage;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.ServiceState;
import com.telteno.ms.tracking.TrackableActivity;
import com.telteno.ms.tracking.TrackingHelper;
import com.telteno.ms.ui.dialogs.PushNotificationDialog;
import com.telteno.ms.ui.dialogs.RateAndReviewRequestDialogFragment;
import com.telteno.ms.ui.pagenavigation.IPageNavigator;
import com.telteno.ms.ui.pagenavigation.IPageNavigator.PageType;
import com.telteno.ms.ui.pagenavigation.NavigationMenuManager;
import com.telteno.ms.ui.pagenavigation.PageNavigator;
import com.telteno.ms.ui.pagenavigation.PageNavigator.PageItem;
import com.telteno.ms.ui.pagenavigation.PageNavigator.PageWarningLevel;
import com.telteno.parentalcontrol.ParentalControlSettings;

import java.net.URISyntaxException;
import java.util.Locale;
import java.util.MissingResourceException;

import app.scan.AntiTheftManager;
import app.scan.AntiTheftSettings;
import app.scan.BillingHelper;
import app.scan.DeviceAdminHelper;
import app.scan.DeviceIdProvider2;
import core.DrawerToggle;
import app.scan.FeatureFlags;
import androidx.fragment.app.FragmentManager;
import app.scan.NotificationType;
import app.scan.NrsQueryHandler;
import app.scan.ProtectionFeature;
import app.scan.ProtectionManager;
import app.scan.PurchaseFragment;
import app.scan.MessageCallback;
import app.scan.DeviceLimitState;
import app.scan.ServiceStateInfo;
import androidx.fragment.app.FragmentTransaction;

/**
 * Acts as its own settings listener, Handler callback and billing wrapper. The nested listener
 * classes exist because anti-theft and parental-control settings use the same callback interface
 * but deliver different key enums.
 */
public class MainActivity extends TrackableActivity implements DeviceLimitState.ServiceStateListener,
MessageCallback, Handler.Callback, IabActivityHelper.IIabWrapper {
    /**
     * Created in onCreate only after the startup checks pass, so it stays null when onCreate
     * returns early; onPostResume and onDestroy check it for that reason. Every MessageType code
     * reaches handleMessage through it.
     */
    Handler handler;
    /**
     * Set while a page is resolved from the pagetype extra; onResumeFragments then refreshes the
     * current feature view once and clears it.
     */
    private boolean refreshPending;
    public PageNavigator pageNavigator;

    private final String TAG = "MainActivity";
    private final String KEY_CUR_PAGE = "cur_page";
    private final String KEY_FRAGMENT_ARGUMENTS = "fragment_arguments";
    /**
     * Page to show at the next onResumeFragments. onNewIntent and onStateChanged fill it while
     * paused, and onPause fills it with the page then showing. onSaveInstanceState writes it out,
     * falling back to HOME when it is null.
     */
    private IPageNavigator.PageType pendingPage = null;
    /**
     * Restored from the instance state under KEY_FRAGMENT_ARGUMENTS and saved back there; a fresh
     * launch starts with an empty bundle.
     */
    Bundle fragmentArguments = null;
    /**
     * ISO3 language code seen at the last resume. It starts null, so the first onResume always
     * clears the title text-size cache.
     */
    private String lastLanguage;
    /**
     * Starts true, so intents resolved during onCreate treat the activity as not yet visible;
     * onResume clears it and onPause sets it again.
     */
    private boolean paused = true;
    /**
     * Copy of a forwarding intent retargeted at UpdateHelperActivity; the UPDATE_HELPER message
     * starts it and then nulls it.
     */
    private Intent updateHelperIntent = null;
    private final IabActivityHelper iabHelper = new IabActivityHelper();
    /**
     * Requests one startup-dialog check in the next onPostResume, which clears the flag before
     * choosing, so each request runs once.
     */
    private boolean showStartupDialog = false;
    private final AntiTheftSettingsChangedListener antiTheftListener = new AntiTheftSettingsChangedListener();
    private final ParentalControlSettingsChangedListener parentalControlListener = new ParentalControlSettingsChangedListener();

    /**
     * Receives foreground push notifications, registered in onResume under PUSH_FOREGROUND and
     * unregistered in onPause.
     */
    private final PushMessageProcessor pushListener = new PushMessageProcessor() {
        @Override
        public final boolean shouldAbort(final Bundle bundle) {
            // Parses the bundle and posts it for the push dialog. A message that fails URI parsing
            // is dropped without a dialog, and the method returns true in both cases.
            try {
                final PushNotificationMessage message = fromBundle(bundle);
                final Message m = handler.obtainMessage(MessageType.SHOW_PUSH_NOTIFICATION_DIALOG, message);
                handler.sendMessage(m);
            } catch (URISyntaxException e) {}

            return true;
        }
    };

    /**
     * Forwards anti-theft setting changes; only ENABLE_REMOTE_ANTITHEFT triggers a badge refresh.
     * The key must be an AntiTheftSettings.SettingKey, or the cast throws ClassCastException.
     */
    class AntiTheftSettingsChangedListener implements MessageCallback {
        private MainActivity activity = MainActivity.this;

        @Override
        public final void onSettingChanged(final Object key) {
            final AntiTheftSettings.SettingKey k = (AntiTheftSettings.SettingKey)key;
            switch (k) {
                case ENABLE_REMOTE_ANTITHEFT:
                    activity.handler.sendEmptyMessage(MessageType.UI_STATUS_CHANGED);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Forwards parental-control setting changes; only PARENTAL_CONTROL_ENABLED triggers a badge
     * refresh. The key must be a ParentalControlKey, or the cast throws.
     */
    class ParentalControlSettingsChangedListener implements MessageCallback {
        private MainActivity activity = MainActivity.this;

        @Override
        public final void onSettingChanged(final Object key) {
            if ((ParentalControlSettings.ParentalControlKey)key == ParentalControlSettings.ParentalControlKey.PARENTAL_CONTROL_ENABLED) {
                activity.handler.sendEmptyMessage(MessageType.UI_STATUS_CHANGED);
            }
        }
    }

    /**
     * Infection status, mount-time scanning, browsing protection and data usage changes recompute
     * the badges. A new FCM client id instead posts UPDATE_UI_STATE, which re-runs onStateChanged
     * with null arguments.
     */
    @Override
    public final void onSettingChanged(final Object key) {
        final ApplicationSettings.Key k = (ApplicationSettings.Key)key;
        switch (k) {
            case INFECTION_STATUS:
            case VIRUS_SCAN_UPON_STORAGE_MOUNTED:
            case ENABLE_BROWSING_PROTECTION:
            case AV_DATA_USAGE:
                handler.sendEmptyMessage(MessageType.UI_STATUS_CHANGED);
                break;
            case FCM_CLIENT_ID:
                handler.sendEmptyMessage(MessageType.UPDATE_UI_STATE);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the background-restriction check or the startup redirect takes over, onCreate stops
        // here and leaves handler and pageNavigator null.
        if (UiHelper.checkBackgroundRestriction(this) || UiHelper.redirectToStartup(this)) {
            return;
        }

        // Created before resolvePageType runs, because several intent branches post messages to it
        // at once.
        handler = new Handler(this);
        UiHelper.lockOrientation(this);

        setContentView(R.layout.activity_main);

        pageNavigator = new PageNavigator(this);

        IPageNavigator.PageType pageType;

        // A recreated activity restores its page from the ordinal written by onSaveInstanceState,
        // so this path always yields a non-null page.
        if (savedInstanceState != null) {
            fragmentArguments = savedInstanceState.getBundle(KEY_FRAGMENT_ARGUMENTS);
            pageType = IPageNavigator.PageType.values()[savedInstanceState.getInt(KEY_CUR_PAGE)];
        } else {
            fragmentArguments = new Bundle();
            pageType = resolvePageType(getIntent());

            // The navigation menu fragment is added only on a fresh start. On recreation the
            // fragment manager restores the existing one, so adding it again would duplicate it.
            final FragmentManager fragmentManager = getSupportFragmentManager();

            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            final NavigationMenuManager navmenuManager = new NavigationMenuManager();

            fragmentTransaction.add(R.id.navigation_menu_holder, navmenuManager, null);
            fragmentTransaction.commit();
        }

        ProtectionManager.getInstance().getScanStateHandler().isScanning();

        // On a fresh launch resolvePageType can return null (launched from recents, or no
        // page-selecting extra), and then no page is shown here.
        if (pageType != null) {
            pageNavigator.showPage(pageType);
        }
    }

    /**
     * Maps the intent's extras to a page and performs the side effects some extras ask for:
     * tracking a push tap, starting a scan, queuing the update helper or a push dialog, or
     * flagging the startup dialog. The boolean extras are checked in a fixed priority order, so
     * only the first match takes effect. Consumed extras are removed so that a re-delivered intent
     * does not repeat them. Returns null when no navigation is wanted.
     */
    private IPageNavigator.PageType resolvePageType(final Intent intent) {
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) > 0) {
            // Launched from recents: the restored internal state is enough.
            return null;
        }

        // The tap is tracked once per intent because the extra is removed right after the event is
        // sent.
        if (intent.getParcelableExtra("intent_track_push_notification_tap") != null) {
            final PushNotificationMessage m = intent.getParcelableExtra("intent_track_push_notification_tap");
            TrackingHelper.getInstance().trackEvent(44, m.type, m.buttonUrl, m.campaignId);
            intent.removeExtra("intent_track_push_notification_tap");
        }

        IPageNavigator.PageType pageType = resolvePageTypeFromExtra(intent);
        if (pageType == null) {
            // Reset only when no explicit pagetype was given; the user-start, statistics and
            // deferred-push branches below set it again.
            showStartupDialog = false;
            // Both the scanning and the infections extra open the anti-virus page, though only the
            // scanning extra is removed.
            if (intent.getBooleanExtra("intent_scanning_ongoing", false) || intent.getBooleanExtra("intent_show_infections", false)) {
                pageType = PageType.ANTI_VIRUS;
                intent.removeExtra("intent_scanning_ongoing");
            } else if (intent.getBooleanExtra("intent_UpdaterParameterIsSWUpdate", false)) {
                pageType = PageType.HOME;
            } else if (intent.getBooleanExtra("intent_start_scanning", false)) {
                final ScanStateHandler ssh = ProtectionManager.getInstance().getScanStateHandler();
                intent.removeExtra("intent_start_scanning");
                final ProtectionFeature feature = ProtectionFeature.ANTI_VIRUS;
                final Context applicationContext = getApplicationContext();
                // A scan is requested only if the license tier grants anti-virus access and no
                // scan is already running. This branch leaves pageType null, so the current page
                // stays.
                if (ProtectionFeature.LicenseTier.fromSubscription().grantsAccess(applicationContext, feature) && !ssh.isScanning()) {
                    ssh.handler.sendEmptyMessage(501);
                }
            } else if (intent.getBooleanExtra("intent_show_upgrade_view", false)) {
                final DeviceLimitState stateManager = DeviceLimitState.getInstance();
                final ServiceStateInfo subscriptionInfo = stateManager.buildStatus();
                FeatureFlags.getInstance();
                // Opens SUBSCRIBE only when the feature flags say an upgrade should show for the
                // built subscription status and the effective service state; otherwise it opens
                // HOME.
                if (FeatureFlags.shouldShowUpgrade(subscriptionInfo, stateManager.getEffectiveState())) {
                    pageType = PageType.SUBSCRIBE;
                } else {
                    pageType = PageType.HOME;
                }
                intent.removeExtra("intent_show_upgrade_view");
            } else if (intent.getBooleanExtra("intent_show_push_dialog", false)) {
                // Shown now if resumed. Otherwise the pending flag and showStartupDialog let
                // onPostResume choose the push dialog as the startup dialog. During onCreate
                // paused is still true, so a cold start always defers.
                if (!paused) {
                    handlePushDialogIntent();
                } else {
                    ApplicationStartupDialogTypeProvider.setPushDialogPending(true);
                    showStartupDialog = true;
                }
            } else if (intent.getBooleanExtra("intent_show_finder", false)) {
                pageType = PageType.FINDER;
            } else if (intent.getBooleanExtra("intent_show_home", false)) {
                pageType = PageType.HOME;
            } else if (intent.getBooleanExtra("intent_show_pc", false)) {
                pageType = PageType.PARENTAL_CONTROL;
            } else if (intent.getBooleanExtra("intent_purchase_error", false)) {
                pageType = PageType.SUBSCRIBE;
            } else if (intent.getBooleanExtra("intent_purchase_success", false)) {
                pageType = PageType.SUBSCRIBE;
                // After a successful purchase the subscribe page opens and TIMEOUT is posted,
                // whose handling starts UpdateHelperActivity for a result.
                handler.sendEmptyMessage(MessageType.TIMEOUT);
            } else if (intent.getBooleanExtra("intent_forward_to_update_helper", false)) {
                intent.removeExtra("intent_forward_to_update_helper");
                // The forwarding extra is removed before cloning, so the helper gets the remaining
                // extras without it; the start is deferred through the handler.
                updateHelperIntent = (Intent)intent.clone();
                updateHelperIntent.setClass(this, UpdateHelperActivity.class);
                handler.sendEmptyMessage(MessageType.UPDATE_HELPER);
            } else if (intent.getBooleanExtra("intent_show_sb", false)) {
                pageType = PageType.SAFE_BROWSER;
            } else if (intent.getBooleanExtra("intent_app_started_by_user", false)) {
                intent.removeExtra("intent_app_started_by_user");
                showStartupDialog = true;
            } else if (intent.getBooleanExtra("intent_show_stats", false)) {
                showStartupDialog = true;
            }
        }

        // Stored so that handlePushDialogIntent, which reads getIntent, sees this intent with the
        // consumed extras already removed.
        setIntent(intent);

        // Fallback for a page that isn't allowed. If the page passes the relaxed check (third
        // argument true) and SUBSCRIBE is allowed, the user goes to SUBSCRIBE; otherwise to HOME.
        // Example: a page allowed only under the relaxed check, with subscribe available, opens
        // SUBSCRIBE.
        if (pageType != null && !PageNavigator.canShowPage(this, pageType, false)) {
            if (PageNavigator.canShowPage(this, pageType, true) && PageNavigator.canShowPage(this, PageType.SUBSCRIBE, false)) {
                pageType = PageType.SUBSCRIBE;
            } else {
                pageType = PageType.HOME;
            }
        }

        return pageType;
    }

    /**
     * Reads the integer pagetype extra as an enum ordinal. Values outside the HOME..SETTINGS
     * ordinal range, including the default -1, give null, so the boolean extras decide instead.
     * Pages that can't be opened directly are redirected to HOME.
     */
    private IPageNavigator.PageType resolvePageTypeFromExtra(final Intent intent) {
        final int pagetype = intent.getIntExtra("pagetype", -1);
        IPageNavigator.PageType pageType = null;
        if (pagetype >= PageType.HOME.ordinal() && pagetype <= PageType.SETTINGS.ordinal()) {
            pageType = IPageNavigator.PageType.values()[pagetype];
            if (pageType == PageType.SAFE_HOME) {
                FeatureFlags.getInstance();
                // Flags a feature-view refresh for onResumeFragments and then shows HOME in place
                // of SAFE_HOME.
                refreshPending = !"https://portal.example/iframe/sso/".isEmpty();
                pageType = PageType.HOME;
            } else if (pageType == PageType.STATISTICS) {
                pageType = PageType.HOME;
                // Statistics and settings open their own screens over HOME when allowed, instead
                // of becoming the main page.
                if (PageNavigator.canShowPage(this, PageType.STATISTICS, true)) {
                    UiHelper.openProtectionStatistics();
                }
            } else if (pageType == PageType.UNINSTALL) {
                // uninstall can't be opened from intent
                pageType = PageType.HOME;
            } else if (pageType == PageType.ABOUT) {
                // about can't be opened from intent
                pageType = PageType.HOME;
            } else if (pageType == PageType.YOUNITED) {
                // younited can't be opened from intent
                pageType = PageType.HOME;
            } else if (pageType == PageType.SETTINGS) {
                pageType = PageType.HOME;
                if (PageNavigator.canShowPage(this, PageType.SETTINGS, false)) {
                    UiHelper.openSettings(this, false);
                }
            }
        }
        return pageType;
    }

    @Override
    public void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // A page from an intent that arrives while resumed is shown at once; otherwise it waits in
        // pendingPage for onResumeFragments.
        final IPageNavigator.PageType pageType = resolvePageType(intent);
        if (pageType != null) {
            if (!paused) {
                pageNavigator.showPage(pageType);
            } else {
                pendingPage = pageType;
            }
        }
    }

    @Override
    public void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        final DrawerLayout drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
        // Only layouts that contain the drawer get a toggle; the else branch hides the home/up
        // affordance instead.
        if (drawerLayout != null) {
            drawerToggle = new DrawerToggle(this, drawerLayout);
            drawerLayout.setDrawerListener(drawerToggle);

            final DrawerToggle drawerToggle = this.drawerToggle;
            // Syncs the toggle's arrow drawable with the drawer: fully turned (1.0) when the start
            // drawer is open, at rest (0.0) when it is closed.
            if (drawerToggle.drawerLayout.isDrawerOpen(8388611)) {
                final DrawerToggle.SlideDrawable arrowDrawable = drawerToggle.arrowDrawable;
                arrowDrawable.position = 1.0f;
                arrowDrawable.invalidateSelf();
            }
            else {
                final DrawerToggle.SlideDrawable arrowDrawable2 = drawerToggle.arrowDrawable;
                arrowDrawable2.position = 0.0f;
                arrowDrawable2.invalidateSelf();
            }
            if (drawerToggle.drawerIndicatorEnabled) {
                final DrawerToggle.SlideDrawable slider = drawerToggle.arrowDrawable;
                int descriptionRes;
                if (drawerToggle.drawerLayout.isDrawerOpen(8388611)) {
                    descriptionRes = drawerToggle.openIndicatorRes;
                }
                else {
                    descriptionRes = drawerToggle.closeIndicatorRes;
                }
                // Only without an indicator delegate does the toggle install the drawable and
                // content description on the action bar itself.
                if (drawerToggle.indicatorDelegate == null) {
                    // API 18 and later use the public ActionBar setters. Older releases go through
                    // the IndicatorCompat's reflected methods, or set the drawable on the up
                    // indicator view when those methods were not found. Exceptions from the
                    // reflective calls are caught and ignored.
                    if (Build.VERSION.SDK_INT >= 18) {
                        final ActionBar actionBar = drawerToggle.activity.getActionBar();
                        if (actionBar != null) {
                            actionBar.setHomeAsUpIndicator(slider);
                            actionBar.setHomeActionContentDescription(descriptionRes);
                        }
                    }
                    else {
                        if (drawerToggle.compat == null) {
                            drawerToggle.compat = new DrawerToggle.IndicatorCompat(drawerToggle.activity);
                        }
                        final DrawerToggle.IndicatorCompat compat = drawerToggle.compat;
                        if (compat.homeAsUpIndicatorMethod != null) {
                            try {
                                final ActionBar actionBar2 = drawerToggle.activity.getActionBar();
                                compat.homeAsUpIndicatorMethod.invoke(actionBar2, slider);
                                compat.contentDescriptionMethod.invoke(actionBar2, descriptionRes);
                            }
                            catch (Exception e) {}

                        }
                        else if (compat.upIndicatorView != null) {
                            compat.upIndicatorView.setImageDrawable(slider);
                        }
                    }
                }
            }
        } else {
            // hide burger menu
            final ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_HOME);
                actionBar.setDisplayHomeAsUpEnabled(false);
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Cleared first so that messages handled from here on update the UI.
        paused = false;
        NrsQueryHandler.trackPowerState(this, "onResume");

        // When the activity is finishing or redirected, the pending startup dialog is dropped so
        // onPostResume does not show it.
        if (isFinishing() || UiHelper.checkBackgroundRestriction(this) || UiHelper.redirectToStartup(this)) {
            showStartupDialog = false;
            return;
        }

        // Returns early while startup permissions are requested. No listeners or receiver are
        // registered then, and connectivityFilter stays null, so onPause skips unregisterReceiver.
        if (UiHelper.requestStartupPermissions(this)) {
            return;
        }

        // A signed-in child profile with parental control still off gets the activation screen
        // under request code 8000. onActivityResult finishes this activity if control is still off
        // afterwards.
        if (ApplicationSettings.getInstance().getBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING) && ApplicationSettings.getInstance().getBoolean(ApplicationSettings.Key.IS_SAFE_USER_PROFILE_TYPE_CHILD)) {
            // signed in as a child profile but parental control isn't enabled yet
            if (!ParentalControlSettings.getInstance().isParentalControlEnabled()) {
                final Intent intent = new Intent(getApplicationContext(),
                DigitalParentingActivationActivity.class);
                startActivityForResult(intent, 8000);
            }
        }
        final ApplicationSettings as = ApplicationSettings.getInstance();
        // These three listeners are removed again in onPause, so setting callbacks only arrive
        // while the activity is resumed.
        as.addListener(this);
        AntiTheftManager.getInstance().getCommands().addListener(antiTheftListener);
        ParentalControlSettings.getInstance().addListener(parentalControlListener);

        String currentLanguage;
        try {
            // getISO3Language throws MissingResourceException when the locale has no three-letter
            // code; the empty string is compared in that case, and any change of language clears
            // the title text-size cache.
            currentLanguage = Locale.getDefault().getISO3Language();
        } catch (MissingResourceException e) {
            currentLanguage = "";
        }
        if (!currentLanguage.equals(lastLanguage)) {
            lastLanguage = currentLanguage;
            FeatureViewTitleTextSizeSetter.clearCache();
        }

        ProtectionManager.getInstance().registerFeatureReceiver(this, pushListener, NotificationType.PUSH_FOREGROUND);

        // connectivityFilter is non-null exactly while the receiver is registered, and onPause
        // uses it as that marker.
        connectivityFilter = new IntentFilter();
        connectivityFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectivityReceiver, connectivityFilter);
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        // handler is null when onCreate returned early, so the null check avoids posting to it.
        if (handler != null) {
            handler.sendEmptyMessage(MessageType.UI_STATUS_CHANGED);
        }
        // Marks the UI as active for the scan state handler; onDestroy resets this.
        ProtectionManager.getInstance().getScanStateHandler().setUiActive(true, this);

        if (showStartupDialog) {
            showStartupDialog = false;
            // The provider decides which startup screen, if any, applies. Home and Subscribe
            // navigate within this activity, while the other types start separate activities or
            // show dialog fragments.
            ApplicationStartupDialogType type = ApplicationStartupDialogTypeProvider.getStartupDialogType(this);
            switch (type) {
                case Home:
                    pageNavigator.showPage(PageType.HOME);
                    break;
                case Subscribe:
                    pageNavigator.showPage(PageType.SUBSCRIBE);
                    break;
                case Statistics:
                    UiHelper.openProtectionStatistics();
                    break;
                case SafeLoginRequired:
                    final Intent safeLoginRequiredIntent = new Intent(this, SafeLoginRequiredActivity.class);
                    safeLoginRequiredIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(safeLoginRequiredIntent);
                    break;
                case RateAndReviewRequest:
                    final RateAndReviewRequestDialogFragment requestHandler = new RateAndReviewRequestDialogFragment();
                    requestHandler.setShowsDialog(true);
                    requestHandler.show(getSupportFragmentManager(), null);
                    break;
                case PushNotificationDialog:
                    handlePushDialogIntent();
                    break;
                case SidegradePromoDialog:
                    final Intent sidegradePromo = new Intent(this, SidegradePromoActivity.class);
                    sidegradePromo.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(sidegradePromo);
                    break;
                case EulaUpdated:
                    final Intent eulaUpdated = new Intent(this, EulaUpdatedActivity.class);
                    eulaUpdated.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(eulaUpdated);
                    break;
                default:
                    break;
            }
        }

        // The pending push flag is cleared on every post-resume, whether or not a dialog was
        // chosen, so a deferred push dialog gets one chance.
        ApplicationStartupDialogTypeProvider.setPushDialogPending(false);
    }

    /**
     * Applies the pending page navigation after the activity has been resumed.
     */
    @Override
    public void onResumeFragments() {

        super.onResumeFragments();
        // Applies navigation queued while paused, including the page onPause remembered, and
        // clears it so it is applied once.
        if (pendingPage != null) {
            pageNavigator.showPage(pendingPage);
            pendingPage = null;
        }
        if (refreshPending) {
            final Fragment fragment = pageNavigator.currentFragment;
            // The feature view is refreshed only if its fragment is still added; the flag is
            // cleared either way.
            if (fragment != null && fragment.isAdded()) {
                UiHelper.refreshFeatureView(fragment);
            }
            refreshPending = false;
        }
    }

    @Override
    public void onBackPressed() {
        // Back from any page other than HOME returns to HOME; only on HOME does the default back
        // handling run.
        if (pageNavigator.currentPage != PageType.HOME) {
            // On any other page first present back logic is to navigate to front page.
            pageNavigator.showPage(PageType.HOME);
        } else {
            try {
                super.onBackPressed();
            } catch (IllegalStateException ise) {
                // An IllegalStateException from the default back handling is caught and ignored.
                ise.getMessage();
            }
        }
    }

    @Override
    public void onPause() {
        // Set before anything else so that messages arriving during teardown skip UI work.
        paused = true;

        if (pageNavigator != null) {
            // Remembering the current page lets onResumeFragments show it again and
            // onSaveInstanceState persist it.
            pendingPage = pageNavigator.currentPage;
        }

        final ApplicationSettings as = ApplicationSettings.getInstance();
        as.removeListener(this);
        AntiTheftManager.getInstance().getCommands().removeListener(antiTheftListener);
        ParentalControlSettings.getInstance().removeListener(parentalControlListener);
        // With the push receiver gone, foreground pushes are no longer turned into dialogs here.
        ProtectionManager.getInstance().unregisterFeatureReceiver(this, NotificationType.PUSH_FOREGROUND);

        if (connectivityFilter != null) {
            unregisterReceiver(connectivityReceiver);
            connectivityFilter = null;
        }

        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (handler != null) {
            // Drops every queued message and callback, so none runs against the destroyed
            // activity.
            handler.removeCallbacksAndMessages(null);
        }
        ProtectionManager.getInstance().getScanStateHandler().setUiActive(false, this);
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {

        final Fragment currentPageFragment = pageNavigator.currentFragment;
        // Only BaseFeatureView pages save state of their own, and they do so before
        // super.onSaveInstanceState.
        final boolean isFeatureViewAttached = currentPageFragment != null && BaseFeatureView.class.isAssignableFrom(currentPageFragment.getClass());
        if (isFeatureViewAttached) {
            final BaseFeatureView featureView = (BaseFeatureView)currentPageFragment;
            featureView.saveFragmentState();
        }

        super.onSaveInstanceState(outState);
        // The ordinal is read back with PageType.values() in onCreate, so the enum order must
        // match between saving and restoring.
        outState.putInt(KEY_CUR_PAGE, pendingPage == null ? PageType.HOME.ordinal() : pendingPage.ordinal());
        outState.putBundle(KEY_FRAGMENT_ARGUMENTS, fragmentArguments);
    }

    /**
     * Sets a MEDIUM warning on the anti-virus page unless all four hold: the feature is active, no
     * infection is recorded, no scan was interrupted, and data-usage consent is granted. Example:
     * active, clean and consented, but SCAN_STARTED set while no scan runs counts as interrupted
     * and gives MEDIUM.
     */
    private void updateAntiVirusPage() {
        boolean antiVirusWarning = false;
        final boolean infected = ApplicationSettings.getInstance()
        .getBoolean(ApplicationSettings.Key.INFECTION_STATUS);
        boolean scanInterrupted = !ProtectionManager.getInstance().getScanStateHandler().isScanning();

        // Interrupted means that no scan is running now but SCAN_STARTED is still recorded in the
        // settings.
        scanInterrupted = scanInterrupted && ApplicationSettings.getInstance().getBoolean(ApplicationSettings.Key.SCAN_STARTED);
        final int dataUsageSettingValue = ApplicationSettings.getInstance()
        .getInt(ApplicationSettings.Key.AV_DATA_USAGE);
        // Consent comes from DeviceIdProvider2, given a flag that depends on whether AV_DATA_USAGE
        // equals 1.
        final boolean anavDataConsentGranted = DeviceIdProvider2.isAllowed(this,
        dataUsageSettingValue != 1);

        antiVirusWarning = !(ProtectionFeature.ANTI_VIRUS.isActive(this)
        && !infected
        && !scanInterrupted
        && anavDataConsentGranted);

        pageNavigator.setPageWarningLevel(PageType.ANTI_VIRUS, antiVirusWarning ? PageWarningLevel.MEDIUM : PageWarningLevel.NONE);
    }

    @Override
    public final void onStateChanged(final ServiceState state, final ServiceStateInfo subscriptionInfo) {
        // While paused, any service-state change resets the pending page to HOME for the next
        // resume. Otherwise the base class handles the change, and a current page that fails even
        // the relaxed check is replaced by HOME.
        if (paused) {
            pendingPage = PageType.HOME;
        } else {
            super.onStateChanged(state, subscriptionInfo);

            if (!PageNavigator.canShowPage(this, pageNavigator.currentPage, true)) {
                pageNavigator.showPage(PageType.HOME);
            }
        }
    }

    @Override
    @SuppressLint("DefaultLocale")
    public boolean handleMessage(final Message msg) {
        final Object[] logArgs = { msg.what, msg.arg1, msg.arg2 };
        switch (msg.what) {

            // Recomputes the badges of the safe browser, anti-virus, finder and parental control
            // pages. It is skipped while paused because onPostResume posts this message again on
            // resume.
            case MessageType.UI_STATUS_CHANGED:
                if (paused) {
                    break;
                }

                // The safe browser page warns when neither browsing protection nor parental
                // control is active, or when the browser still needs setup.
                final boolean isBrowsingProtectionAuthenticationViewVisibleInSafeBrowser =
                !(ProtectionFeature.BROWSING_PROTECTION.isActive(MainActivity.this) ||
                ProtectionFeature.PARENTAL_CONTROL.isActive(MainActivity.this))
                || SafeBrowserFragment.needsBrowserSetup(this);
                pageNavigator.setPageWarningLevel(PageType.SAFE_BROWSER, isBrowsingProtectionAuthenticationViewVisibleInSafeBrowser ?
                PageWarningLevel.MEDIUM : PageWarningLevel.NONE);

                updateAntiVirusPage();

                // The finder page warns while device admin is not enabled.
                pageNavigator.setPageWarningLevel(PageType.FINDER,
                !DeviceAdminHelper.getInstance().isAdminEnabled() ?
                PageWarningLevel.MEDIUM : PageWarningLevel.NONE);

                final boolean isSafeUser = ApplicationSettings.getInstance()
                .getBoolean(ApplicationSettings.Key.IS_SAFE_USER_PROFILE_TYPE_CHILD);
                final boolean isKidsDevicePaired = ApplicationSettings.getInstance()
                .getBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_REMOTE_APP_CONTROL);
                // The parental control page warns for a child profile that isn't yet signed in to
                // remote app control.
                final boolean isParentalControlAuthenticationView = isSafeUser && !isKidsDevicePaired;
                pageNavigator.setPageWarningLevel(PageType.PARENTAL_CONTROL,
                isParentalControlAuthenticationView ? PageWarningLevel.MEDIUM : PageWarningLevel.NONE);

                break;

            case MessageType.SCAN_STATE_CHANGED:
                // The scan state is refreshed only while a scan runs; the re-posted
                // UI_STATUS_CHANGED then updates the anti-virus badge.
                if (ProtectionManager.getInstance().getScanStateHandler().isScanning()) {
                    ProtectionManager.getInstance().getScanStateHandler().refreshScanState();
                }
                if (!paused) {
                    handler.sendEmptyMessage(MessageType.UI_STATUS_CHANGED);
                }
                break;

            case MessageType.CONNECTIVITY_CHANGED:
                if (paused) {
                    break;
                }

                // The scan state handler decides which fragment class the anti-virus page uses.
                // Updating the page item affects later navigation, and a page already showing is
                // swapped at once.
                final Class<? extends Fragment> scanActivityClass = ProtectionManager.getInstance().getScanStateHandler().getFragmentClass();
                final PageItem page = pageNavigator.pageItems.get(PageType.ANTI_VIRUS);
                page.fragmentClass = scanActivityClass;

                if (pageNavigator.currentPage == PageType.ANTI_VIRUS) {
                    pageNavigator.replaceFragment(page.fragmentClass);
                }
                updateAntiVirusPage();
                break;

            case MessageType.TIMEOUT:
                // Posted by the purchase-success branch of resolvePageType; it starts the update
                // helper for a result with a starting dialog code set.
                final Intent helperIntent = new Intent(this, UpdateHelperActivity.class);
                helperIntent.putExtra("updatehelper.starting_dialog_code", 3);
                startActivityForResult(helperIntent, 0);
                break;

            case MessageType.UPDATE_HELPER:
                // The null check and reset make a forwarded intent start at most once.
                if (updateHelperIntent != null) {
                    startActivity(updateHelperIntent);
                    updateHelperIntent = null;
                }
                break;

            case MessageType.SHOW_PUSH_NOTIFICATION_DIALOG:
                final PushNotificationMessage message = (PushNotificationMessage) msg.obj;
                final PushNotificationDialog ncd = PushNotificationDialog.newInstance(message);

                // newInstance may return null, and then no dialog is shown.
                if (ncd != null) {
                    ncd.setShowsDialog(true);
                    ncd.show(getSupportFragmentManager(), null);
                }
                break;

            case MessageType.UPDATE_UI_STATE:
                // Re-runs the service-state check with null state and info after an FCM client-id
                // change.
                onStateChanged(null, null);
                break;

            default:
                // Unknown codes return false, which lets Handler fall back to its own
                // handleMessage.
                return false;
        }
        return true;
    }

    @SuppressLint("DefaultLocale")
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        final Object[] logArgs = { requestCode, resultCode };
        super.onActivityResult(requestCode, resultCode, data);
        final IabActivityHelper helper = iabHelper;

        boolean handled = false;
        // Purchase results under request code 12345 go to billing only when in-app purchase is on,
        // the helper fragment exists and its billing helper was created. Outside the PURCHASING
        // state the result counts as handled without being passed on; during a purchase the
        // billing helper decides.
        if (UiHelper.hasInAppPurchase(getResources()) && helper.hasHelperFragment(getSupportFragmentManager())) {
            final PurchaseFragment fragment = helper.helperFragment;
            if (requestCode == 12345) {
                final boolean didTriggerPurchaseDialog = fragment.helper != null;

                if (didTriggerPurchaseDialog) {
                    final boolean callHandled = fragment.state != PurchaseFragment.PurchaseState.PURCHASING ? true : fragment.helper.handleActivityResult(requestCode, resultCode, data);
                    handled = callHandled;
                }
            }
        }

        if (!handled) {
            // On return from the activation screen started in onResume, the activity finishes if
            // the profile is still a child and parental control is still off.
            if (requestCode == 8000) {
                FeatureFlags.getInstance();
                if (!"https://%1$s.gateway.example/client-api/v3/clients/me/products".isEmpty()
                        && ApplicationSettings.getInstance().getBoolean(ApplicationSettings.Key.IS_SAFE_USER_PROFILE_TYPE_CHILD)
                        && !ParentalControlSettings.getInstance().isParentalControlEnabled()) {
                    finish();
                }
            }

            // Every result not taken by billing is forwarded to the current page fragment.
            pageNavigator.currentFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public final void disposeHelper() {
        final IabActivityHelper iab = iabHelper;
        if (UiHelper.hasInAppPurchase(getResources())) {
            final FragmentManager fmgr = getSupportFragmentManager();
            iab.helperFragment = (PurchaseFragment) fmgr.findFragmentByTag(PurchaseFragment.class.getSimpleName());
            if (iab.helperFragment == null) {
                // The purchase fragment is created once and found again by its class-name tag, so
                // recreation does not add a second one.
                // purchase_server_url points the purchase server at another machine.
                iab.helperFragment = PurchaseFragment.newInstance(System.getProperty("purchase_server_url", ""), "",
                BillingUIObserver.class,
                ApplicationSettings.getInstance().getString(ApplicationSettings.Key.SAFE_USER_UUID));

                final FragmentTransaction freer = fmgr.beginTransaction();
                freer.add(0, iab.helperFragment, PurchaseFragment.class.getSimpleName());
                freer.commit();
            }
        }
    }

    @Override
    public final void setPurchaseListener(final IPurchaseOperationStartedListener ipurchaseoperationstartedlistener) {
        // With a helper fragment present, this decides from the subscription status and effective
        // state whether purchasing is allowed and hands that to the billing helper. It then
        // queries products with the license JSON built by IabActivityHelper and finally tells the
        // listener, if one is given, that a purchase operation started. Without a helper fragment
        // nothing happens and the listener is not called.
        boolean shouldPurchasingBeAllowed = true;
        final IabActivityHelper iab = iabHelper;
        if (UiHelper.hasInAppPurchase(getResources()) && iab.hasHelperFragment(getSupportFragmentManager())) {
            final DeviceLimitState stateManager = DeviceLimitState.getInstance();
            final ServiceState service = stateManager.getEffectiveState();
            shouldPurchasingBeAllowed = UiHelper.isPurchaseAllowed(stateManager.buildStatus(), null, service, 14);

            String jsonLicense = IabActivityHelper.buildLicenseJson(this);
            final PurchaseFragment fragment = iab.helperFragment;
            if (fragment.helper != null) {
                fragment.helper.setupAllowed = !shouldPurchasingBeAllowed;
            }
            iab.helperFragment.queryProducts(jsonLicense);

            if (ipurchaseoperationstartedlistener != null) {
                ipurchaseoperationstartedlistener.onPurchaseOperationStarted();
            }
        } else {
            final Object[] logArgs = { iab.helperFragment };
        }
    }

    @Override
    public final void startSetup() {
        final IabActivityHelper iab = iabHelper;
        final FragmentManager fmgr = getSupportFragmentManager();
        if (UiHelper.hasInAppPurchase(getResources()) && iab.hasHelperFragment(fmgr)) {

            // Dismiss the purchase dialog if it is still open
            final String dialogTag = "iab_dialog_purchase";
            AppDialog.dismissDialog(dialogTag, this);

            if (iab.helperFragment.isAdded()) {
                final FragmentTransaction freer = fmgr.beginTransaction();
                // commitAllowingStateLoss lets the removal proceed even after the activity's state
                // has been saved.
                freer.remove(iab.helperFragment).commitAllowingStateLoss();
            }
            final PurchaseFragment fragment = iab.helperFragment;
            if (fragment.helper != null) {
                final BillingHelper billing = fragment.helper;
                if (billing.serviceConnection != null) {
                    // The service is unbound only when it is bound and a context is known. The
                    // connection fields are cleared regardless, so a second teardown does not
                    // unbind again.
                    if (billing.context != null && billing.serviceBound) {
                        billing.context.unbindService(billing.serviceConnection);
                    }
                    billing.serviceBound = false;
                    billing.serviceConnection = null;
                    billing.service = null;
                }
                fragment.helper = null;
                fragment.state = PurchaseFragment.PurchaseState.IDLE;
            }
            iab.helperFragment = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = true;
        final int id = item.getItemId();

        // Menu items are handled only when a drawer toggle exists; without one the method reports
        // every item as handled without acting on it.
        if (drawerToggle != null) {
            boolean handledByDrawerToggle = false;
            final DrawerToggle drawerToggle = this.drawerToggle;
            // With the indicator enabled, the toggle takes this item: it closes a visible start
            // drawer and opens it otherwise.
            if (item != null && item.getItemId() == 16908332 && drawerToggle.drawerIndicatorEnabled) {
                boolean drawerVisible = false;
                drawerVisible = drawerToggle.drawerLayout.isDrawerVisible(8388611);
                if (drawerVisible) {
                    drawerToggle.drawerLayout.closeDrawer(8388611);
                }
                else {
                    final DrawerLayout layout = drawerToggle.drawerLayout;
                    // Opening needs a start drawer view; without one openDrawer throws rather than
                    // failing silently.
                    layout.openDrawer(8388611);
                }
                handledByDrawerToggle = true;
            }
            if (!handledByDrawerToggle) {
                switch (id) {
                    // Otherwise the home item returns to the HOME page if another page is showing.
                    case android.R.id.home:
                        if (pageNavigator.currentPage != IPageNavigator.PageType.HOME) {
                            pageNavigator.showPage(IPageNavigator.PageType.HOME);
                        }
                        break;
                    default:
                        handled = super.onOptionsItemSelected(item);
                }
            }
        }
        return handled;
    }

    /**
     * Reads the push dialog extras from the activity's current intent, posts them as
     * SHOW_PUSH_NOTIFICATION_DIALOG and then removes both extras, so the dialog shows at most once
     * per intent. A bundle that fails URI parsing shows no dialog, and the pending flag is cleared
     * in every case.
     */
    private void handlePushDialogIntent() {
        final Intent intent = getIntent();
        if (intent.getBooleanExtra("intent_show_push_dialog", false)) {
            final Bundle fcmData = intent.getBundleExtra("intent_push_dialog_data");
            try {
                final PushNotificationMessage message = PushMessageProcessor.fromBundle(fcmData);
                final Message m = handler.obtainMessage(MessageType.SHOW_PUSH_NOTIFICATION_DIALOG, message);
                handler.sendMessage(m);
            } catch (URISyntaxException e) {}

            intent.removeExtra("intent_show_push_dialog");
            intent.removeExtra("intent_push_dialog_data");
        }

        ApplicationStartupDialogTypeProvider.setPushDialogPending(false);
    }

    @Override
    public final String getTrackingViewName() {
        // View name under which this screen is reported to tracking.
        return "main_activity";
    }

    /**
     * Message codes for the handler; they must stay distinct because handleMessage switches on
     * them.
     */
    private class MessageType {
        public final static int UI_STATUS_CHANGED = 7000;
        public final static int SCAN_STATE_CHANGED = 7003;
        public final static int CONNECTIVITY_CHANGED = 7004;
        public final static int TIMEOUT = 7005;
        public final static int UPDATE_HELPER = 7006;
        public final static int UPDATE_UI_STATE = 7010;
        public static final int SHOW_PUSH_NOTIFICATION_DIALOG = 7011;
    }

    private IntentFilter connectivityFilter;
    /**
     * Turns connectivity broadcasts into CONNECTIVITY_CHANGED messages, so the work runs in
     * handleMessage, which ignores it while paused.
     */
    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {

            if (intent != null && ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                handler.sendEmptyMessage(MessageType.CONNECTIVITY_CHANGED);
            }
        }
    };

    /**
     * Created in onPostCreate only when the layout has the drawer. It stays null otherwise, which
     * makes onOptionsItemSelected skip all item handling.
     */
    private DrawerToggle drawerToggle;
}
