/*
 * Settings screen for notification categories, usage tracking, antivirus mobile-data use, license
 * entry, account details and app reset. Clicks, dialog results and setting changes mostly post
 * `what` codes to one Handler, and `handleMessage` runs the real work: refresh is 1, uninstall
 * authorization 3, uninstall 4, code recovery 5, wrong code 6, license editor 7, launching the
 * update helper 8, and its result 9. The license flow goes 7, then `onResult`, then 8, then
 * `onActivityResult`, then 9, then the error dialog, and back to 7 when `relaunchEditor` is set.
 * `updateResult` and `relaunchEditor` survive recreation through the saved-state Bundle.
 */
package com.telteno.ms.ui;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.telteno.common.PackageUtility;
import com.telteno.ms.R;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FsmsNotification;
import com.telteno.ms.tracking.TrackingHelper;
import com.telteno.ms.ui.dialogs.BaseDialog;
import com.telteno.ms.ui.dialogs.EnterSecurityCodeDialog;
import com.telteno.ms.ui.dialogs.SettingsWifiOnlyDialog;

import app.scan.ActivationState;
import app.scan.MessageCallback;
import app.scan.ProtectionFeature;
import app.scan.ProtectionManager;
import app.scan.VirusScanManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class SettingsActivity extends BaseFullScreenActivity implements
        AdapterView.OnItemSelectedListener,
        BaseDialog.DialogResultListener,
        View.OnClickListener,
        MessageCallback,
        Handler.Callback,
        FsmsSimpleSwitchItem.OnCheckedChangeListener {

    /**
     * Bundle key that carries the typed license key from `onResult` to the message-8 handler.
     */
    private final String LICENSE_KEY = "settings.licenseKey";
    /**
     * Sent to `UpdateHelperActivity` as its `updatehelper.starting_dialog_code` extra.
     */
    private final int STARTING_DIALOG_CODE = 1;
    /**
     * Singleton taken once at construction and used for the antivirus data-usage writes.
     */
    private final ApplicationSettings settings;
    private Spinner dataUsageSpinner;
    private FsmsSettingItem safeInstalledAppItem;
    private Handler handler;
    private TextView titleView;
    private FsmsSettingItem trackingItem;

    /**
     * Result code of the last update-helper run; `createDialog` reads it to build the error
     * dialog.
     */
    private int updateResult;
    /**
     * Set when the update result is -19, so that closing the error dialog reopens the license
     * editor once.
     */
    private boolean relaunchEditor;
    /**
     * Bundle keys for keeping the two fields above across recreation.
     */
    private final String UPDATERESULT = "settingsactivity.update_result";
    private final String RELAUNCHEDITOR = "settingsactivity.relaunch_editor";

    private FsmsSettingItem wifiWarnItem;
    private FsmsSettingItem bankingSiteItem;
    private FsmsSettingItem browserEnforcementItem;
    private FsmsSettingItem inAppPushItem;
    private LinearLayout notificationsContainer;
    private FsmsSimpleSwitchItem appNotificationsSwitch;


    public SettingsActivity() {
        settings = ApplicationSettings.getInstance();
        updateResult = 142;
        relaunchEditor = false;
    }

    /**
     * Only tracking and app-notification changes matter here; posting message 1 runs
     * `refreshSettings` through the handler's looper rather than inside the caller.
     */
    @Override
    public final void onSettingChanged(final Object key) {
        if (ApplicationSettings.Key.TRACKING_ALLOWED == (ApplicationSettings.Key) key
                || ApplicationSettings.Key.APP_NOTIFICATIONS == (ApplicationSettings.Key) key) {
            handler.sendEmptyMessage(1);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);

        handler = new Handler(this);

        LinearLayout settings_notification_error_layout = findViewById(R.id.settings_notification_error_layout);
        LinearLayout settings_notification_ok_layout = findViewById(R.id.settings_notification_ok_layout);

        // The hint text only applies from Android 8 on, where the user can turn off this app's
        // notifications in system settings.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

            // Ask the user to enable app notifications.
            String layoutText = getString(R.string.settings_notification_oreo_status_ok);
            TextView touchableTextView = findViewById(R.id.settings_notification_oreo_text);

            boolean suppressError = false;
            // The stored date is the first visit after the update, so the warning text can appear
            // for up to 30 days; example: first visit on day 0, a visit on day 31 sets
            // `suppressError`.
            final Date firstLaunch = ApplicationSettings.getInstance().getDate(ApplicationSettings.Key.OPEN_SETTINGS_AFTER_OREO_UPDATE);
            if (firstLaunch.after(new Date(0))) { //a date is stored already, so this is not the first launch
                Date now = new Date();
                Calendar firstCalendar = new GregorianCalendar();
                firstCalendar.setTime(firstLaunch);
                firstCalendar.add(Calendar.DAY_OF_YEAR, 30);
                Calendar secondCalendar = new GregorianCalendar();
                secondCalendar.setTime(now);
                // if it's after 30 days from first launch - we won't allow future asking
                if (secondCalendar.after(firstCalendar)) {
                    suppressError = true;
                }
            } else { //this is first launch, write current time to mark this
                ApplicationSettings.getInstance().put(ApplicationSettings.Key.OPEN_SETTINGS_AFTER_OREO_UPDATE, new Date());
            }

            // The alternate text is shown only while notifications are disabled and the window is
            // still open. Once the window closes, the default text stays.
            if (!FsmsNotification.isAppNotificationsEnabled() && !suppressError) {
                layoutText = getString(R.string.settings_notification_oreo_status_nok);
            }

            // Copied into a final local so the anonymous link callback can read it.
            final boolean updateWindowOpen = !suppressError;
            UiHelper.setHtmlWithLinks(touchableTextView,
                    layoutText, new UiHelper.ITextViewLinkCallback() {
                        @Override
                        public void onLinkClick(View widget, URLSpan url) {
                            // Opens the system notification page for this package.
                            final Intent enableAppNotificationsIntent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                            enableAppNotificationsIntent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                            startActivity(enableAppNotificationsIntent);
                            if (updateWindowOpen) {
                                // Storing `Date(1)` marks the date as set, and `Date(1)` plus 30
                                // days is long past, so from the next launch `suppressError` is
                                // true and the warning no longer shows.
                                ApplicationSettings.getInstance().put(ApplicationSettings.Key.OPEN_SETTINGS_AFTER_OREO_UPDATE, new Date(1));
                            }
                        }
                    });

        } else { //notifications can be always enabled before oreo (8.0) - so always show the success text
            settings_notification_error_layout.setVisibility(View.GONE);
            settings_notification_ok_layout.setVisibility(View.VISIBLE);
        }

        appNotificationsSwitch = (FsmsSimpleSwitchItem) findViewById(R.id.settings_notifications);
        appNotificationsSwitch.setOnCheckedChangedListener(this);
        notificationsContainer = (LinearLayout) findViewById(R.id.settings_notifications_opt_container);

        safeInstalledAppItem = (FsmsSettingItem) findViewById(R.id.settings_installed_app_is_safe);
        safeInstalledAppItem.setOnClickListener(this);

        wifiWarnItem = (FsmsSettingItem) findViewById(R.id.settings_wifi_warn);
        MobileSecurityApplication.getInstance();
        // Hidden unconditionally, so `refreshSettings` skips it through its `isShown` check.
        wifiWarnItem.setVisibility(View.GONE);

        bankingSiteItem = (FsmsSettingItem) findViewById(R.id.settings_banking_site);
        // Banking-site notifications are offered only while that feature is active; otherwise the
        // row is hidden and never gets a listener.
        if (ProtectionFeature.BANKING_PROTECTION.isActive(MobileSecurityApplication.getInstance())) {
            bankingSiteItem.setOnClickListener(this);
        } else {
            bankingSiteItem.setVisibility(View.GONE);
        }

        inAppPushItem = (FsmsSettingItem) findViewById(R.id.settings_in_app_messaging);
        inAppPushItem.setOnClickListener(this);

        browserEnforcementItem = (FsmsSettingItem) findViewById(R.id.settings_browser_enforcement);
        browserEnforcementItem.setOnClickListener(this);

        trackingItem = (FsmsSettingItem) findViewById(R.id.settings_pipeline_allowed);
        // Without tracking support the whole tracking layout is hidden, but `trackingItem` is
        // still set, because `refreshSettings` calls `setChecked` on it.
        if (TrackingHelper.isTrackingAvailable()) {
            trackingItem.setOnClickListener(this);
        } else {
            findViewById(R.id.settings_tracking_layout).setVisibility(View.GONE);
        }

        // Animates the notification options appearing and disappearing over 200 ms when
        // `refreshSettings` changes `notificationsContainer` visibility.
        final LayoutTransition transition = new LayoutTransition();
        transition.setDuration(200);
        ((ViewGroup) notificationsContainer.getParent()).setLayoutTransition(transition);

        // Activation counts if the loaded state says so, or failing that, if a non-empty
        // activation code is stored.
        ActivationState.loadState();
        boolean activated = ActivationState.isActivated();
        if (!activated) {
            activated = !TextUtils.isEmpty(ApplicationSettings.getInstance().getString(ApplicationSettings.Key.SAFE_ACTIVATION_CODE));
        }

        if (!"https://activation.example/activate/v2/".isEmpty() && activated) {
            TextView productNameView = (TextView) findViewById(R.id.settings_account_details_product_name);
            // Fills the product name into the localized "subscribed to" format string.
            productNameView.setText(String.format(getString(R.string.account_details_subscribed_to_product_name), "My Multi-Device Security"));
            findViewById(R.id.settings_account_details_item).setOnClickListener(this);
        } else {
            findViewById(R.id.settings_account_details_item).setVisibility(View.GONE);
        }

        // The new-code entry row is wired only when the resources allow it; its click posts
        // message 7 with `arg1` 1.
        if (UiHelper.hasEnterNewCode(getResources())) {
            findViewById(R.id.settings_suggest_package).setOnClickListener(this);
        } else {
            findViewById(R.id.settings_suggest_package).setVisibility(View.GONE);
        }

        findViewById(R.id.settings_reset_app_item).setOnClickListener(this);

        titleView = (TextView) findViewById(R.id.title);

        // Removing the `do_uninstall` extra and storing the intent back keeps a later
        // `getIntent()` from starting the uninstall flow a second time.
        final Intent intent = getIntent();
        final boolean doUninstall = intent.getBooleanExtra("do_uninstall", false);
        if (doUninstall) {
            intent.removeExtra("do_uninstall");
            setIntent(intent);
            // Starts the same authorization path as the reset row.
            handler.sendEmptyMessage(3);
        }

        // This restores state after recreation. updateResult starts at 142, which handleMessage
        // and onResult also use as the reset value.
        if (savedInstanceState != null) {
            updateResult = savedInstanceState.getInt(UPDATERESULT);
            relaunchEditor = savedInstanceState.getBoolean(RELAUNCHEDITOR);
        }
    }

    /**
     * Called from `setContentView`, so this runs in the middle of `onCreate`, before the fields
     * assigned after that call exist; it touches only views.
     */
    @Override
    public void onContentChanged() {
        super.onContentChanged();

        // The data-usage choice is shown only when antivirus is enabled and the device reports a
        // mobile network type; otherwise `dataUsageSpinner` stays null.
        if (ProtectionFeature.ANTI_VIRUS.isEnabled(this) && ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null) {
            // Each list position equals the stored value (0 off, 1 Wi-Fi only, 2 always), which
            // lets the stored int be passed to `setSelection` as a position.
            final List<SpinnerWrapper> dataUsageLabels = new ArrayList<>();
            dataUsageLabels.add(
                    new SpinnerWrapper(
                            0,
                            getResources().getString(R.string.settings_data_usage_off)));
            dataUsageLabels.add(
                    new SpinnerWrapper(
                            1,
                            getResources().getString(R.string.settings_wi_fi_only)));
            dataUsageLabels.add(
                    new SpinnerWrapper(
                            2,
                            getResources().getString(R.string.settings_always)));
            final ArrayAdapter<SpinnerWrapper> dataUsageAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, dataUsageLabels);
            dataUsageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            dataUsageSpinner = (Spinner) findViewById(R.id.settings_antivirus_data_usage);

            dataUsageSpinner.setAdapter(dataUsageAdapter);
            dataUsageSpinner.setSelection(ApplicationSettings.getInstance()
                    .getInt(ApplicationSettings.Key.AV_DATA_USAGE));
            dataUsageSpinner.setOnItemSelectedListener(this);
        } else {
            findViewById(R.id.settings_antivirus_data_usage_layout).setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Paired with `removeListener` in `onPause`, so setting changes only refresh the screen
        // while it is in the foreground.
        ApplicationSettings.getInstance().addListener(this);
        // Refreshes on every resume so changes made elsewhere are shown.
        refreshSettings();
    }

    @Override
    public void onPause() {
        ApplicationSettings.getInstance().removeListener(this);
        // Drops any queued messages, so nothing posted before the pause, such as a refresh or an
        // uninstall step, runs later.
        handler.removeCallbacksAndMessages(null);

        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(UPDATERESULT, updateResult);
        outState.putBoolean(RELAUNCHEDITOR, relaunchEditor);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only 127, the update-helper launch from message 8, is handled; `updateResult` is stored
        // before posting so the error dialog built later reads the same code.
        if (requestCode == 127) {
            updateResult = resultCode;
            final Message resultMsg = handler.obtainMessage(9, requestCode, resultCode);
            handler.sendMessage(resultMsg);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Replaces the default close animation with a fade.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    protected final String createDialog(String id) {
        if ("settings.license_key_editor".equals(id)) {
            return AppDialog.showInputDialog("settings.license_key_editor", this, this);
        }
        if ("settings.update_error_dialog".equals(id)) {
            return UiHelper.showErrorMessage(updateResult, this, this, "settings.update_error_dialog");
        }

        return null;
    }

    @Override
    public final void onResult(int buttonId, String dialogId) {
        super.onResult(buttonId, dialogId);

        if ("settings.license_key_editor".equals(dialogId)) {
            if (buttonId == 2) {
                final String licenseKey = AppDialog.getInputText();
                Bundle data = new Bundle();
                data.putString(LICENSE_KEY, licenseKey);

                final Message message = handler.obtainMessage(8);

                message.setData(data);
                handler.sendMessage(message);
            }
        } else if ("settings.update_error_dialog".equals(dialogId)) {
            updateResult = 142;
            if (relaunchEditor) {
                relaunchEditor = false;
                handler.sendEmptyMessage(7);
            }
        }
    }

    // onItemSelected
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position,
                               long id) {

        switch (parent.getId()) {

            case R.id.settings_antivirus_data_usage: {
                // The wrapper's value is the stored setting, not the list position.
                final int newSelection = ((SpinnerWrapper) parent.getItemAtPosition(position)).value;
                // Skips the callback the Spinner fires for its initial selection, when the value
                // already matches the stored one.
                if (newSelection != ApplicationSettings.getInstance().getInt(ApplicationSettings.Key.AV_DATA_USAGE)) {
                    // Wi-Fi only needs confirmation, and the value is written in `onDialogResult`;
                    // the other choices are serialized to a string and stored at once.
                    if (newSelection == 1) {
                        final SettingsWifiOnlyDialog dialog = new SettingsWifiOnlyDialog();
                        dialog.setShowsDialog(true);
                        //noinspection ConstantConditions
                        dialog.show2(getSupportFragmentManager(), "settings.wifi_only");
                    } else {
                        settings.setString(ApplicationSettings.Key.AV_DATA_USAGE,
                                settings.serializer.serialize(Integer.valueOf(newSelection), int.class));
                    }
                }

                break;
            }
            default: {
                break;
            }
        }
    }

    // onNothingSelected
    @Override
    public void onNothingSelected(AdapterView<?> parent) {

        // do nothing
    }

    // onDialogResult
    @Override
    public final void onDialogResult(String id, int result, Bundle data) {

        // Whatever the answer, the spinner is then set back to the stored value, so declining the
        // Wi-Fi-only dialog undoes the selection the user made.
        if ("settings.wifi_only".equals(id)) {

            // accepted dialog
            if (result == -1) {

                settings.setString(ApplicationSettings.Key.AV_DATA_USAGE,
                        settings.serializer.serialize(Integer.valueOf(1), int.class));
            }

            // show the stored value in the spinner
            dataUsageSpinner.setSelection(ApplicationSettings.getInstance()
                    .getInt(ApplicationSettings.Key.AV_DATA_USAGE));
        } else if ("kjhrf9yf".equals(id)) {
            // A correct code goes to uninstall (4) and a wrong one to the mismatch toast (6); a
            // result with null data does nothing, and -3 opens code recovery (5).
            if (result == -1) {
                if (data != null) {
                    if (data.getBoolean("enter_security_code_dlg_is_code_correct")) {
                        handler.sendEmptyMessage(4);
                    } else {
                        handler.sendEmptyMessage(6);
                    }
                }
            } else if (result == -3) {
                handler.sendEmptyMessage(5);
            }
        }
    }

    // onClick
    @Override
    public void onClick(View view) {

        // Each row writes the opposite of its current checkmark; the checkmarks themselves change
        // only when `refreshSettings` runs.
        if (view.getId() == R.id.settings_pipeline_allowed) {
            final ApplicationSettings appSettings = ApplicationSettings.getInstance();
            appSettings.setString(ApplicationSettings.Key.TRACKING_ALLOWED,
                    appSettings.serializer.serialize(Boolean.valueOf(!trackingItem.isChecked()), boolean.class));
        } else if (view.getId() == R.id.settings_installed_app_is_safe) {
            FsmsNotification.SHOW_INSTALLED_APP_IS_SAFE_NOTIFICATION
                    .setEnabled(!safeInstalledAppItem.isChecked());
        } else if (view.getId() == R.id.settings_wifi_warn) {
            FsmsNotification.SHOW_WIFI_WARN_NOTIFICATION
                    .setEnabled(!wifiWarnItem.isChecked());
        } else if (view.getId() == R.id.settings_banking_site) {
            FsmsNotification.SHOW_TRUSTED_BANKING_SITE_NOTIFICATION
                    .setEnabled(!bankingSiteItem.isChecked());
        } else if (view.getId() == R.id.settings_browser_enforcement) {
            FsmsNotification.SHOW_BROWSER_ENFORCEMENT_NOTIFICATION
                    .setEnabled(!browserEnforcementItem.isChecked());
        } else if (view.getId() == R.id.settings_in_app_messaging) {
            FsmsNotification.SHOW_IN_APP_PUSH_NOTIFICATION
                    .setEnabled(!inAppPushItem.isChecked());
        } else if (view.getId() == R.id.settings_account_details_item) {
            startActivity(new Intent(this, AccountDetailsActivity.class));
        } else if (view.getId() == R.id.settings_reset_app_item) {
            // Reset goes through authorization (message 3) instead of uninstalling directly.
            handler.sendEmptyMessage(3);
        } else if (view.getId() == R.id.settings_suggest_package) {
            final Message message = handler.obtainMessage(7);
            // `arg1` 1 clears any earlier input before the editor opens.
            message.arg1 = 1;
            handler.sendMessage(message);
        }
    }

    // onCheckedChanged
    @Override
    public final void onCheckedChanged(final FsmsSimpleSwitchItem toggle, final boolean isChecked) {
        if (toggle.getId() == R.id.settings_notifications) {
            // Posting message 1 also shows or hides the per-category options under this switch.
            FsmsNotification.SHOW_APP_NOTIFICATIONS.setEnabled(isChecked);
            handler.sendEmptyMessage(1);
        }
    }

    // Callback
    @Override
    public boolean handleMessage(final Message message) {

        switch (message.what) {

            case 1: { // settings changed

                refreshSettings();

                return true;
            }
            case 9: { // update result arrived
                final int requestCode = message.arg1;
                final int resultCode = message.arg2;
                // Codes 0 and 10 to 13 stay silent, -1 and 1 show an already-activated toast, and
                // every other code shows the error dialog.
                switch (resultCode) {
                    case 0:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                        // These results need no message.
                        break;
                    case -1:
                        // fallthrough
                    case 1:
                        UiHelper.showSubscriptionToast(this, R.string.activation_already_done_successfully);
                        break;
                    default:
                        // Set before the dialog shows, so `onResult` can reopen the license editor
                        // when the user closes it.
                        relaunchEditor = resultCode == -19;
                        showDialog("settings.update_error_dialog");
                        break;
                }

                // If no dialog ended up showing, updateResult is reset now, because onResult
                // will never run to reset it.
                if (currentDialog == null) {
                    updateResult = 142;
                }
                return true;
            }
            case 3: { // ask for authorization before uninstall
                // With parental control active, uninstall needs the security code dialog, whose
                // result comes back in `onDialogResult`.
                if (ProtectionFeature.PARENTAL_CONTROL.isActive(this)) {
                    final EnterSecurityCodeDialog dlg = new EnterSecurityCodeDialog();
                    dlg.setShowsDialog(true);
                    //noinspection ConstantConditions
                    dlg.show2(getSupportFragmentManager(), "kjhrf9yf");
                } else {
                    // no parental control, directly authorize uninstall
                    handler.sendEmptyMessage(4);
                }

                return true;
            }
            case 4: { // uninstall
                // Records the event, prepares the package and starts a scan on the active feature
                // listener if there is one, then sends the ordered broadcast.
                TrackingHelper.getInstance().trackEvent(23);
                PackageUtility.prepareUninstall();
                final VirusScanManager fc = ProtectionManager.getInstance().activeFeatureListener;
                if (fc != null) {
                    fc.startScan();
                }
                final Intent intent = new Intent(
                        "telteno.CustomBroadcastIntent.password_verification_success");
                intent.putExtra("com.telteno.activitymonitor.extra.EXPLOITER_BEING_BLOCKED", false);
                // The result receiver of an ordered broadcast runs after all other receivers, so
                // the uninstall request comes only once they have handled it.
                MobileSecurityApplication.getInstance().sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if ("telteno.CustomBroadcastIntent.password_verification_success".equals(intent.getAction())) {
                            PackageUtility.requestUninstall(context);
                        }
                    }
                }, null, Activity.RESULT_OK, null, null);
                return true;
            }
            case 5: { // security code recovery
                startActivity(new Intent(this, ForgotSecurityCodeActivity.class));

                return true;
            }
            case 6: { // wrong security code
                Toast.makeText(this, R.string.enter_security_code_dlg_password_mismatch_toast, Toast.LENGTH_SHORT).show();

                return true;
            }
            case 7: { // show the enter new code dialog
                if (message.arg1 == 1) {
                    AppDialog.clearInputText();
                }
                showDialog("settings.license_key_editor");
                return true;
            }
            case 8: { // start the update helper with the entered key
                final Bundle data = message.getData();
                String subscriptionKey = data.getString(LICENSE_KEY);
                // Normalized before it reaches the update helper.
                subscriptionKey = UiHelper.normalizeActivationCode(subscriptionKey);

                final Intent intent = new Intent(this, UpdateHelperActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                intent.putExtra("updatehelper.starting_dialog_code", STARTING_DIALOG_CODE);
                intent.putExtra("updatehelper.subscription_key", subscriptionKey);
                intent.putExtra("updatehelper.activation_type", 12);
                intent.putExtra("updatehelper.subscription_force_fullscreen", false);
                // Request code 127 is the one `onActivityResult` matches.
                startActivityForResult(intent, 127);

                return true;
            }
            default: {

                // Unknown codes return false, so the Handler's own `handleMessage` receives them.
                return false;
            }
        }
    }

    //refresh settings
    private void refreshSettings() {
        // Reads every toggle from storage, so the screen reflects stored state rather than earlier
        // clicks.
        trackingItem.setChecked(ApplicationSettings.getInstance().getBoolean(ApplicationSettings.Key.TRACKING_ALLOWED));
        appNotificationsSwitch.setChecked(FsmsNotification.SHOW_APP_NOTIFICATIONS.isEnabled());
        safeInstalledAppItem.setChecked(FsmsNotification.SHOW_INSTALLED_APP_IS_SAFE_NOTIFICATION.isEnabled());
        if (wifiWarnItem.isShown()) {
            wifiWarnItem.setChecked(FsmsNotification.SHOW_WIFI_WARN_NOTIFICATION.isEnabled());
        }
        bankingSiteItem.setChecked(FsmsNotification.SHOW_TRUSTED_BANKING_SITE_NOTIFICATION.isEnabled());
        browserEnforcementItem.setChecked(FsmsNotification.SHOW_BROWSER_ENFORCEMENT_NOTIFICATION.isEnabled());
        inAppPushItem.setChecked(FsmsNotification.SHOW_IN_APP_PUSH_NOTIFICATION.isEnabled());
        // Options under the master switch show only while app notifications are enabled.
        notificationsContainer.setVisibility(FsmsNotification.SHOW_APP_NOTIFICATIONS.isEnabled() ? View.VISIBLE : View.GONE);

        // Formats the screen title with the fixed word "Security".
        final String titleText = getString(R.string.settings_activity_title, "Security");
        titleView.setText(titleText);
    }

    @Override
    public final String getTrackingViewName() {
        return "settings_activity";
    }

    /**
     * Wrapper to provide different behavior for the toString method.
     */
    class SpinnerWrapper {

        private final String label;
        /**
         * The stored data-usage value; `toString` returns the label, which `ArrayAdapter`
         * displays.
         */
        final Integer value;

        public SpinnerWrapper(final Integer theValue, final String theLabel) {
            value = theValue;
            label = theLabel;
        }

        @Override
        public String toString() {
            return label;
        }
    }
}
