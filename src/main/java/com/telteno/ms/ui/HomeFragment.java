/*
 * Drives the home screen: a device status card, update controls, subscription and last-update
 * labels, a navigation grid and an optional remote-control row, all refreshed from app settings,
 * anti-theft commands and subscription state. onResume registers three listeners and onPause
 * removes the same three. Their callbacks only post message codes, and handleMessage does the
 * matching UI refresh. The status card shows what the first applicable DeviceStatusHandler paints,
 * and that handler is remembered so a card click can navigate. A manual update runs
 * UpdateHelperActivity with request code 87, and its result flows through onActivityResult and
 * handleMessage into a toast, silence or an error dialog.
 */
package com.telteno.ms.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telteno.ms.R;
import com.telteno.ms.ccr.CcrManager;
import com.telteno.ms.cosmos.CosmosManager;
import com.telteno.ms.engine.ProtectionService;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.ServiceState;
import com.telteno.ms.tracking.TrackingHelper;
import com.telteno.ms.ui.pagenavigation.GridItemView;
import com.telteno.ms.ui.pagenavigation.IPageNavigator;
import com.telteno.ms.ui.pagenavigation.NavigationGridManager;
import com.telteno.ms.ui.pagenavigation.PageNavigator;
import com.telteno.parentalcontrol.ParentalControlSettings;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.scan.AntiTheftManager;
import app.scan.AntiTheftSettings;
import app.scan.FeatureFlags;
import app.scan.InfectionCounter;
import app.scan.NotificationManagerHelper;
import app.scan.ProtectionFeature;
import app.scan.ProtectionManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import app.scan.MessageCallback;
import app.scan.NotificationIntents;
import app.scan.SafeLoginLauncher;
import app.scan.DeviceLimitState;
import app.scan.ServiceStateInfo;

public class HomeFragment extends BaseFeatureView implements View.OnClickListener, MessageCallback, DeviceLimitState.ServiceStateListener, SwipeRefreshLayout.OnRefreshListener {
    private final String TAG = "HomeFragment";
    private MainActivity activity;
    private SwipeRefreshLayout swipeRefreshLayout;

    private View statusCard;
    private TextView statusText;
    private ImageView statusIcon;
    /**
     * Checked in list order by updateSubscriptionStatus; built in onAttach, so it exists before
     * any onResume runs.
     */
    private List<DeviceStatusHandler> statusHandlers;
    /**
     * The handler chosen by the last status check, or null when none applied; statusCard clicks
     * navigate through it and do nothing while it is null.
     */
    private DeviceStatusHandler currentStatusHandler;

    private NavigationGridManager navigationGridManager;
    private TextView subscriptionText;
    private TextView lastUpdateText;

    private Button updateButton;
    {
        FeatureFlags.getInstance();
    }
    /**
     * When set, the remote-control and subscribe areas are hidden, the banner shows the switch
     * message and the update button opens SidegradePromoActivity instead of refreshing.
     */
    private boolean sidegradeMode = !"".isEmpty();
    private ImageView expandArrow;
    private LinearLayout expandHeader;
    private LinearLayout remoteControlLayout;

    /**
     * Last result code from UpdateHelperActivity, read by createDialog to build the update error
     * dialog; set back to 142 whenever no error dialog is pending, and kept across recreation
     * under KEY_UPDATE_RESULT.
     */
    private int updateResult = 142;
    private final String KEY_UPDATE_RESULT = "homefragment.update_result";
    /**
     * A single instance, so the same object that onResume adds is the one onPause removes.
     */
    private final AntiTheftSettingsChangedListener antiTheftListener = new AntiTheftSettingsChangedListener();

    @Override
    protected String getLogTag() {
        return TAG;
    }

    /**
     * Inflates the layout of the fragment
     */
    @Override
    public View onCreateView(
            final LayoutInflater inflater,
            final ViewGroup container,
            Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_home, container, false);
        UiHelper.checkTag(view);

        statusCard = view.findViewById(R.id.device_status_card);

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.home_swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);
        // Restores the result saved by onSaveInstanceState so a pending update error dialog can
        // still read it after recreation.
        if (savedInstanceState != null) {
            updateResult = savedInstanceState.getInt(KEY_UPDATE_RESULT);
        }

        final View headerView = view.findViewById(R.id.home_header);
        final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) headerView.getLayoutParams();
        final HomeFragment home = this;
        // Sizes the header behind the status card once the card has been measured, because the
        // card's height is unknown before layout.
        statusCard.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Passes that arrive while the fragment is detached or not ready are skipped, and
                // the listener stays registered for a later pass.
                if (home.getActivity() == null || !home.isUiReady()) {
                    return;
                }
                // Removed on the first usable pass, so the header is sized only once per view.
                statusCard.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                final Resources res = home.getResources();
                final int status_card_height = res.getDimensionPixelSize(R.dimen.status_card_height);
                final int upper_padding = res.getDimensionPixelSize(R.dimen.status_card_layout_margin);
                // Header height is margin plus the fixed card dimension plus the measured card;
                // for example 16 px margin, 100 px dimension and a 200 px measured card give 316
                // px.
                params.height = upper_padding + (status_card_height + statusCard.getMeasuredHeight());
                headerView.setLayoutParams(params);
            }
        });

        statusIcon = (ImageView) view.findViewById(R.id.status_image);
        statusText = (TextView) view.findViewById(R.id.status_label);

        statusCard.setOnClickListener(this);

        updateButton = (Button) view.findViewById(R.id.update_button);
        updateButton.setOnClickListener(this);

        subscriptionText = (TextView) view.findViewById(R.id.expire_label);
        lastUpdateText = (TextView) view.findViewById(R.id.last_update_label);

        final ViewGroup gridContainer = (ViewGroup) view.findViewById(R.id.grid);
        // activity is assigned in onAttach, which the fragment lifecycle runs before onCreateView;
        // the grid navigates through the activity's page navigator.
        PageNavigator navigator = activity.pageNavigator;
        navigationGridManager = new NavigationGridManager(this.activity, navigator, gridContainer);

        // On API 23 and later the top light image and the status icon stop adjusting their bounds
        // to their drawables' aspect ratio.
        if (Build.VERSION.SDK_INT >= 23) {
            final ImageView beamOfLight = (ImageView) view.findViewById(R.id.home_card_top_light);
            beamOfLight.setAdjustViewBounds(false);
            statusIcon.setAdjustViewBounds(false);
        }

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (MainActivity) activity;

        // List order is priority: EXPIRED is checked first and NORMAL last, and the first handler
        // that applies wins.
        statusHandlers = new ArrayList<>();
        statusHandlers.add(DeviceStatusHandler.EXPIRED);
        statusHandlers.add(DeviceStatusHandler.ANTIVIRUS);
        statusHandlers.add(DeviceStatusHandler.SAFE_BROWSER);
        statusHandlers.add(DeviceStatusHandler.NORMAL);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_UPDATE_RESULT, updateResult);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 87 is the request code that onRefresh and onResume use when they start
        // UpdateHelperActivity.
        if (requestCode == 87) {
            // Stops the pull-to-refresh spinner, which may have been started by the swipe that
            // triggered this update.
            swipeRefreshLayout.setRefreshing(false);

            // Stored before the message is posted so createDialog can read it if the result leads
            // to the error dialog.
            updateResult = resultCode;
            // Message 42 carries the request code in arg1 and the result code in arg2, which
            // handleMessage's case 42 reads back.
            Message m = handler.obtainMessage(42, requestCode, resultCode);
            handler.sendMessage(m);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Parental rules are restored only when the feature is enabled, the stored flag says they
        // were cleared, and parental control is switched on.
        if (ProtectionFeature.PARENTAL_CONTROL.isEnabled(getContext())) {
            final ParentalControlSettings parentalControlSettings = ParentalControlSettings.getInstance();
            boolean cleared = parentalControlSettings.getBoolean(ParentalControlSettings.ParentalControlKey.IS_MS_PARENTAL_RULES_CLEARED_BY_BUG);
            if (cleared && parentalControlSettings.isParentalControlEnabled()) {
                ProtectionService.restoreParentalRules();
            }
        }

        ApplicationSettings appSettings = ApplicationSettings.getInstance();
        appSettings.addListener(this); // handles app settings changed events;

        // Each listener added here is removed again in onPause, which ties registration to the
        // resumed fragment.
        AntiTheftManager.getInstance().getCommands().addListener(antiTheftListener);

        DeviceLimitState.getInstance().addListener(this);

        FeatureViewTitleTextSizeSetter.fitStatusTitle(statusText);

        updateSubscriptionStatus();
        updateLastUpdateText();

        View fragmentView = getView();

        final ApplicationSettings appSetting = ApplicationSettings.getInstance();
        final boolean isChild = appSetting.getBoolean(ApplicationSettings.Key.IS_SAFE_USER_PROFILE_TYPE_CHILD);

        // The remote-control row shows for an adult signed in to digital parenting or for a child
        // signed in to remote app control; in every other case the subscribe button container
        // shows instead.
        boolean showSubscribeButton = !isChild;
        if (sidegradeMode) {
            fragmentView.findViewById(R.id.remote_control_container).setVisibility(View.GONE);
            fragmentView.findViewById(R.id.subscribe_button_container).setVisibility(View.GONE);
            fragmentView.findViewById(R.id.remote_control_layout).setVisibility(View.GONE);
        } else if ((showSubscribeButton && ApplicationSettings.getInstance().getBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING)
                || (isChild && appSetting.getBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_REMOTE_APP_CONTROL)))
        ) {
            // These views are looked up and given click listeners only on the first resume that
            // reaches this branch, since onResume runs again on every return to the screen.
            if (expandHeader == null) {
                expandHeader = (LinearLayout)fragmentView.findViewById(R.id.remote_control_container);
                expandHeader.setOnClickListener(this);
            }

            if (remoteControlLayout == null) {
                remoteControlLayout = (LinearLayout)fragmentView.findViewById(R.id.remote_control_row);
                remoteControlLayout.setOnClickListener(this);
            }

            if (expandArrow == null) {
                expandArrow =  (ImageView)fragmentView.findViewById(R.id.remote_control_header_expand_icon);
            }

            fragmentView.findViewById(R.id.remote_control_container).setVisibility(View.VISIBLE);
            fragmentView.findViewById(R.id.subscribe_button_container).setVisibility(View.GONE);
            fragmentView.findViewById(R.id.remote_control_layout).setVisibility(View.VISIBLE);

            String safeProfileName =  ApplicationSettings.getInstance().getString(ApplicationSettings.Key.SAFE_PROFILE_NAME);
            LayerDrawable profileImage;
            // Child profiles get the kid avatar and the kid default name, others the person avatar
            // and the general default name; a default name is used only when the stored profile
            // name is empty.
            if (ApplicationSettings.getInstance().getBoolean(ApplicationSettings.Key.IS_SAFE_USER_PROFILE_TYPE_CHILD)) {
                profileImage = UiHelper.createLayerDrawable(getResources(), R.drawable.toolbar_profile_assets, R.drawable.toolbar_profile_assets_kid);
                if (TextUtils.isEmpty(safeProfileName)){
                    safeProfileName = getResources().getString(R.string.remote_control_kid_default_name);
                }

            } else {
                profileImage = UiHelper.createLayerDrawable(getResources(), R.drawable.toolbar_profile_assets_person, R.drawable.toolbar_profile_assets_circle);
                if (TextUtils.isEmpty(safeProfileName)) {
                    safeProfileName = getResources().getString(R.string.remote_control_default_name);
                }
            }

            ((ImageView)fragmentView.findViewById(R.id.remote_control_layout_icon)).setImageDrawable(profileImage);
            ((TextView)fragmentView.findViewById(R.id.remote_control_layout_label)).setText(safeProfileName);
        }else {
            fragmentView.findViewById(R.id.remote_control_container).setVisibility(View.GONE);
            fragmentView.findViewById(R.id.subscribe_button_container).setVisibility(View.VISIBLE);
            fragmentView.findViewById(R.id.remote_control_layout).setVisibility(View.GONE);
        }

        // Rebuilds the grid and reattaches the scan progress bar that onPause detached.
        setupScanProgress();

        Intent i = getActivity().getIntent();
        // A software-update extra on the launching intent starts the update flow once: the extra
        // is removed and the intent stored back, so later resumes don't start the update again.
        if (i.getBooleanExtra("intent_UpdaterParameterIsSWUpdate", false)) {
            i.removeExtra("intent_UpdaterParameterIsSWUpdate");
            getActivity().setIntent(i);

            Intent intent = new Intent(activity, UpdateHelperActivity.class);
            intent.putExtra("updatehelper.subscription_force_fullscreen", false);
            startActivityForResult(intent, 87);
        }
    }

    /**
     * Returns early when onCreateView has not built the grid manager. After rebuilding the grid it
     * finds the anti-virus item by the tag GRID_ITEM_TAG_ followed by the page type's string, and
     * if present gives its progress bar a ScanProgressDrawable and hands it to the shared scan
     * progress handler.
     */
    private void setupScanProgress() {
        if (navigationGridManager == null) {
            return;
        }

        navigationGridManager.rebuildGrid();

        NavigationGridManager gridManager = navigationGridManager;
        IPageNavigator.PageType pageType = IPageNavigator.PageType.ANTI_VIRUS;
        String tag = new StringBuilder("GRID_ITEM_TAG_").append(pageType.toString()).toString();
        GridItemView yourSecurity = (GridItemView) gridManager.container.findViewWithTag(tag);
        if (yourSecurity != null) {
            ProgressBar progress = (ProgressBar)yourSecurity.findViewById(R.id.security_progress_bar);
            progress.setProgressDrawable(new ScanProgressDrawable(getResources()));

            ScanProgressHandler scanProgressHandler = ProtectionManager.getInstance().getScanStateHandler().progressHandler;
            // Held through a weak reference so the shared handler doesn't keep this fragment's
            // view alive; onPause swaps in an empty reference.
            scanProgressHandler.progressBar = new WeakReference<>(progress);
            scanProgressHandler.update();
        }
    }

    @Override
    public void onPause() {
        DeviceLimitState.getInstance().removeListener(this);

        ApplicationSettings appSettings = ApplicationSettings.getInstance();
        appSettings.removeListener(this);

        AntiTheftManager.getInstance().getCommands().removeListener(antiTheftListener);

        ScanProgressHandler scanProgressHandler = ProtectionManager.getInstance().getScanStateHandler().progressHandler;
        // Detaches the progress bar before pausing, and update() then runs with no bar attached.
        scanProgressHandler.progressBar = new WeakReference<>(null);
        scanProgressHandler.update();
        super.onPause();
    }

    /**
     * Does nothing while the fragment is detached. Refreshes the subscription label, then the
     * banner, then picks the status handler again; each candidate's isApplicable paints the status
     * card itself as a side effect.
     */
    private void updateSubscriptionStatus() {
        if (getActivity() == null) {
            return;
        }

        if (this.subscriptionText != null) {

            SubscriptionStatusInfoProvider statusInfoProvider = new SubscriptionStatusInfoProvider(getActivity(), SubscriptionStatusInfoProvider.SubscriptionStatusClient.HOME_VIEW);
            this.subscriptionText.setText(statusInfoProvider.statusText);

            this.subscriptionText.setCompoundDrawablesWithIntrinsicBounds(statusInfoProvider.statusIconRes, 0, 0, 0);
        }

        updateStatusBanner();

        currentStatusHandler = null;
        // For example, with a Free subscription EXPIRED applies, paints the card yellow and stops
        // the loop, so ANTIVIRUS and NORMAL are never consulted; if nothing applies, NORMAL paints
        // green and currentStatusHandler stays null.
        for (int i = 0; i < statusHandlers.size(); i++) {
            final DeviceStatusHandler handler = statusHandlers.get(i);
            if (handler.isApplicable(this)) {
                currentStatusHandler = handler;
                break;
            }
        }
    }

    private void updateStatusBanner() {
        FeatureFlags.getInstance();

        // The banner layout is looked up in the activity's view hierarchy, while its message text
        // comes from this fragment's own view, so getView must be non-null here.
        final View statusBanner = getActivity().findViewById(R.id.banner_layout);
        final TextView statusMessage = (TextView)(getView().findViewById(R.id.banner_message));

        if (sidegradeMode){
            statusMessage.setText(
                    getString(R.string.home_message_switch_kit,
                            getString(R.string.app_name)));
            statusBanner.setVisibility(View.VISIBLE);
            updateButton.setText(getString(R.string.home_update_to_safe_button_label));
        } else {
            // Below, the banner ends up showing the inactive message, showing the activation
            // reminder, or hidden.
            boolean showInactiveMessage = !"https://portal.example/iframe/sso/".isEmpty() && !TextUtils.isEmpty(getString(R.string.user_account_wellformed_id_region_regex));
            if (showInactiveMessage) {
                // A token counts as available when FeatureFlags reports activation or a
                // SAFE_ACTIVATION_CODE is stored.
                boolean token_available = FeatureFlags.isActivated()
                        || !TextUtils.isEmpty(ApplicationSettings.getInstance().getString(ApplicationSettings.Key.SAFE_ACTIVATION_CODE));

                if (!token_available) {
                    statusMessage.setText(getString(R.string.home_message_inactive, getString(R.string.remote_control_partner_id)));
                    statusBanner.setVisibility(View.VISIBLE);
                } else if (FeatureFlags.isActivated()) {
                    statusMessage.setText(getString(R.string.home_message_inactive, getString(R.string.remote_control_partner_id)));
                    statusBanner.setVisibility(View.VISIBLE);
                } else {

                    CcrManager remoteControlManager = new CcrManager();
                    ApplicationSettings appSettings = ApplicationSettings.getInstance();

                    final boolean remoteAppControlImplemented = remoteControlManager.enabled;
                    if (remoteAppControlImplemented) {
                        FeatureFlags.getInstance();
                        final boolean clientApiConfigured = !"https://%1$s.gateway.example/client-api/v3/clients/me/products/default".isEmpty();
                        // && binds tighter than ||, so the banner hides when the client API check
                        // fails, or when the user signed in to digital parenting and is either not
                        // a child or also signed in to remote app control.
                        if (!clientApiConfigured
                                || appSettings.getBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING)
                                && (!appSettings.getBoolean(ApplicationSettings.Key.IS_SAFE_USER_PROFILE_TYPE_CHILD)
                                || appSettings.getBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_REMOTE_APP_CONTROL))) {
                            statusBanner.setVisibility(View.GONE);
                            return;
                        }
                    }

                    // Reached when CCR is disabled or the hide condition above does not hold.
                    statusMessage.setText(getString(R.string.home_message_activation_reminder));
                    statusBanner.setVisibility(View.VISIBLE);
                }
            } else {
                statusBanner.setVisibility(View.GONE);
            }
        }
    }

    private void updateLastUpdateText() {
        if (lastUpdateText != null) {
            Date lastUpdate = ApplicationSettings.getInstance().getDate(ApplicationSettings.Key.LAST_UPDATE_DATE);
            // A null date or ApplicationSettings.EPOCH_DATE both count as no successful update,
            // giving the never text and the unsuccessful icon; any other date is formatted in the
            // default locale's date style.
            boolean update_no_success = lastUpdate == null || ApplicationSettings.EPOCH_DATE.equals(lastUpdate) ? true : false;

            if(update_no_success){
                lastUpdateText.setText(String.format(getString(R.string.home_last_update_on), getString(R.string.selfupdate_message_never)));
                lastUpdateText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.last_update_unsuccessful, 0, 0, 0);
            }else{
                String formattedDate = DateFormat.getDateInstance().format(lastUpdate);
                lastUpdateText.setText(String.format(getString(R.string.home_last_update_on), formattedDate));
                lastUpdateText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.last_update_successful, 0, 0, 0);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // The update button starts the same refresh as a pull-to-refresh, unless sidegrade mode
        // sends it to the promo activity started in a new task.
        if(view.getId() == updateButton.getId()) {
            if (sidegradeMode) {
                Intent intent = new Intent(getContext(), SidegradePromoActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                launchIntent(intent);
            } else {
                onRefresh();
            }

        } else if (view.getId() == statusCard.getId()) {
            // currentStatusHandler is null when the NORMAL state was reached, so a green card
            // ignores clicks.
            if (currentStatusHandler != null) {
                currentStatusHandler.navigate(this);
            }

        } else if (expandArrow!= null && expandHeader != null && remoteControlLayout != null && view.getId() == expandHeader.getId())
        {
            // Toggles the remote-control row; the arrow sits at 90 degrees while collapsed and 270
            // while expanded, following the row's visibility.
            if(remoteControlLayout.isShown()) {
                remoteControlLayout.setVisibility(View.GONE);
                expandArrow.setRotation(90);
            } else {
                remoteControlLayout.setVisibility(View.VISIBLE);
                expandArrow.setRotation(270);
            }
        } else if (remoteControlLayout !=null && view.getId() == remoteControlLayout.getId())
        {
            // collapse the expandable row before navigation
            expandHeader.performClick();
            // Starts the switch-user flow once the row is collapsed.
            SafeLoginLauncher.startSafeSwitchUser(getContext());
        }
    }

    @Override
    public String getTrackingName() {
        return "home";
    }

    @Override
    public void onSettingChanged(Object key) {
        // The cast assumes only ApplicationSettings.Key values arrive here; keys outside the two
        // groups below are ignored.
        ApplicationSettings.Key k = (ApplicationSettings.Key) key;

        switch (k) {
            case LAST_UPDATE_DATE:
                // Code 40 makes handleMessage refresh only the last-update label.
                handler.sendEmptyMessage(40);
                break;

            case INFECTION_STATUS:
            case ENABLE_BROWSING_PROTECTION:
            case VIRUS_SCAN_UPON_STORAGE_MOUNTED:
            case SAFE_ACTIVATION_CODE:
                // Code 39 makes handleMessage rerun the subscription, banner and status-card
                // refresh.
                handler.sendEmptyMessage(39);
                break;
        }
    }

    /**
     * MbS event.
     */
    @Override
    public void onStateChanged(ServiceState state,ServiceStateInfo subscriptionInfo) {
        // Code 41 refreshes the subscription status and also rebuilds the grid and the scan
        // progress.
        handler.sendEmptyMessage(41);
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 42:
                // requestCode is read, but only resultCode chooses the outcome.
                final int requestCode = msg.arg1;
                final int resultCode = msg.arg2;
                switch (resultCode) {
                    // -1 and 1 count as success (Activity.RESULT_OK is -1); 0, 11, 12 and 13 end
                    // silently; 10 shows the unsupported toast; any other code opens the
                    // update_error dialog, which createDialog builds from updateResult.
                    case -1:
                    case 1:
                        UiHelper.showSubscriptionToast(getActivity(), R.string.update_toast_success);
                        TrackingHelper.getInstance().trackEvent(6, "manual", Boolean.TRUE);
                        break;
                    case 0:
                    case 11:
                    case 12:
                    case 13:
                        break;
                    case 10:
                        Toast.makeText(activity, R.string.manual_update_toast_ani_unsupported, Toast.LENGTH_LONG).show();
                        break;
                    default:
                        showDialog("updates.update_error");
                        TrackingHelper.getInstance().trackEvent(6, "manual", Boolean.FALSE);
                        break;
                }

                // updateResult is kept only while an error dialog is up; otherwise it goes back to
                // 142 at once, and onResult resets it after the dialog is handled.
                if (dialog == null) {
                    updateResult = 142;
                }

                return true;

            case 40:
                updateLastUpdateText();
                break;

            case 39:
                updateSubscriptionStatus();
                break;

            case 41:
                updateSubscriptionStatus();
                setupScanProgress();
                break;

            default:
                // Unknown codes go to the base class, and its answer is returned.
                boolean handled = super.handleMessage(msg);
                return handled;
        }

        return true;
    }

    @Override
    public void onRefresh() {
        // Shared by pull-to-refresh and the update button: starts UpdateHelperActivity with
        // request code 87, whose result comes back through onActivityResult, then runs a
        // CosmosManager check with forcing turned off.
        Intent intent = new Intent(activity, UpdateHelperActivity.class);
        intent.putExtra("updatehelper.subscription_force_fullscreen", false);
        startActivityForResult(intent, 87);
        CosmosManager.getInstance();
        CosmosManager.setForceCheck(false);
        TrackingHelper.getInstance().trackEvent(68, Boolean.FALSE, "manual update");
        CosmosManager.check();
    }

    @Override
    protected String createDialog(String errorMessage) {
        if ("updates.update_error".equals(errorMessage)) {
            // Passes the stored updateResult so the error text matches the result code of the
            // failed update.
            return UiHelper.showErrorMessage(updateResult, this, activity, "updates.update_error");
        }

        return super.createDialog(errorMessage);
    }

    /**
     * Reset updateResult to default value after the update error has been handled.
     */
    @Override
    public void onResult(int resultCode, String errorMessage) {
        super.onResult(resultCode, errorMessage);

        if ("updates.update_error".equals(errorMessage)) {
            updateResult = 142;
        }
    }

    /**
     * Sets the icon and text for each of the three statuses; any other value, including null,
     * leaves the card unchanged.
     */
    private void updateDeviceStatus(DeviceStatus status, String text) {
        if (status == DeviceStatus.RED) {
            statusIcon.setImageResource(R.drawable.security32);
            statusText.setText(text);
        } else if (status == DeviceStatus.YELLOW) {
            statusIcon.setImageResource(R.drawable.warning32);
            statusText.setText(text);
        } else if (status == DeviceStatus.GREEN) {
            statusIcon.setImageResource(R.drawable.ok32);
            statusText.setText(text);
        }
    }

    /**
     * Relays anti-theft setting changes: only ENABLE_REMOTE_ANTITHEFT posts code 39 to refresh the
     * status, and other keys are ignored.
     */
    class AntiTheftSettingsChangedListener implements MessageCallback {
        private HomeFragment fragment = HomeFragment.this;

        @Override
        public final void onSettingChanged(Object aux) {
            AntiTheftSettings.SettingKey key = (AntiTheftSettings.SettingKey) aux;

            switch (key) {
                case ENABLE_REMOTE_ANTITHEFT:
                    fragment.handler.sendEmptyMessage(39);
                    break;
            }
        }
    }

    /**
     * Each constant decides whether it applies and, when it does, paints the status card itself;
     * navigate acts on what the last isApplicable call found. The constants are shared singletons,
     * so EXPIRED's fields hold the result of the most recent check made by any fragment.
     */
    static enum DeviceStatusHandler {
        EXPIRED {
            private IPageNavigator.PageType targetPage;
            private boolean showActivation;

            @Override
            boolean isApplicable(HomeFragment fragment) {
                boolean applicable = false;
                // Reset on every check so a target from an earlier check can't carry over into
                // navigate.
                targetPage = null;
                showActivation = false;

                final Context context = fragment.getActivity();
                final ServiceStateInfo subscriptionInfo = DeviceLimitState.getInstance().buildStatus();
                // A negative number of days left is treated like an expired subscription.
                if (subscriptionInfo.getDaysLeft() < 0
                        || subscriptionInfo.level == ServiceStateInfo.StatusLevel.Expired
                        || subscriptionInfo.level == ServiceStateInfo.StatusLevel.Undefined
                        || subscriptionInfo.level == ServiceStateInfo.StatusLevel.Free) {
                    applicable = true;

                    FeatureFlags.getInstance();
                    String text = context.getString(R.string.home_your_subscription_has_expired);

                    // Free is shown as a yellow warning; Expired, Undefined or negative days left
                    // are shown red.
                    if (subscriptionInfo.level == ServiceStateInfo.StatusLevel.Free) {
                        fragment.updateDeviceStatus(DeviceStatus.YELLOW, text);
                    } else {
                        fragment.updateDeviceStatus(DeviceStatus.RED, text);
                    }

                    // Users eligible for an upgrade are sent to the subscribe page; otherwise a
                    // card click opens the activation notification intent.
                    if (FeatureFlags.shouldShowUpgrade(subscriptionInfo, DeviceLimitState.getInstance().getEffectiveState())) {
                        targetPage = IPageNavigator.PageType.SUBSCRIBE;
                    } else {
                        boolean activation = !"https://portal.example/activate/v2/".isEmpty();
                        if (activation) {
                            showActivation = true;
                        }
                    }
                }

                return applicable;
            }

            @Override
            final void navigate(HomeFragment fragment) {
                // Does nothing when neither target was set by the last check.
                if (targetPage != null) {
                    fragment.activity.pageNavigator.showPage(targetPage);
                } else if(showActivation) {
                    final Context home = fragment.getActivity();
                    home.startActivity(NotificationIntents.createIntent(home, -20));
                }
            }
        },

        ANTIVIRUS {
            @Override
            boolean isApplicable(HomeFragment fragment) {
                boolean applicable = false;
                final Context context = fragment.getActivity();
                ApplicationSettings appSettings = ApplicationSettings.getInstance();

                // A licensed but inactive anti-virus takes precedence over the infection flag.
                if (ProtectionFeature.LicenseTier.fromSubscription().grantsAccess(context, ProtectionFeature.ANTI_VIRUS)
                        && !ProtectionFeature.ANTI_VIRUS.isActive(context)) {
                    applicable = true;

                    String text = context.getString(R.string.state_anti_virus_inactive);
                    fragment.updateDeviceStatus(DeviceStatus.YELLOW, text);

                } else if (appSettings.getBoolean(ApplicationSettings.Key.INFECTION_STATUS)) {
                    applicable = true;

                    String text = context.getString(R.string.state_found_infections);
                    fragment.updateDeviceStatus(DeviceStatus.YELLOW, text);

                    InfectionCounter counter = ProtectionManager.getInstance().policyManager;
                    // When the infection flag is set but the infected and suspicious counts add up
                    // to zero, notification -27 is shown.
                    if (!(counter.infectedCount + counter.suspiciousCount > 0)) {
                        NotificationManagerHelper notifier = new NotificationManagerHelper(context);
                        notifier.show(-27);
                    }
                }

                return applicable;
            }

            @Override
            final void navigate(HomeFragment fragment) {
                fragment.activity.pageNavigator.showPage(IPageNavigator.PageType.ANTI_VIRUS);
            }
        },

        SAFE_BROWSER {
            @Override
            boolean isApplicable(HomeFragment fragment) {
                boolean applicable = false;
                final Context context = fragment.getActivity();

                // Applies only when browsing protection is licensed and switched off and parental
                // control is also inactive.
                if (ProtectionFeature.LicenseTier.fromSubscription().grantsAccess(context, ProtectionFeature.BROWSING_PROTECTION)
                        && !ProtectionFeature.BROWSING_PROTECTION.isActive(context)
                        && !ProtectionFeature.PARENTAL_CONTROL.isActive(context)) {
                    applicable = true;

                    String text = context.getString(R.string.state_anti_virus_inactive);

                    fragment.updateDeviceStatus(DeviceStatus.YELLOW, text);
                }

                return applicable;
            }

            @Override
            final void navigate(HomeFragment fragment) {
                fragment.activity.pageNavigator.showPage(IPageNavigator.PageType.SAFE_BROWSER);
            }
        },

        NORMAL {
            @Override
            boolean isApplicable(HomeFragment fragment) {
                // Always paints the card green and returns false, so as the last entry it gives
                // the OK state without selecting a handler.
                final Context context = fragment.getActivity();

                String text = context.getString(R.string.state_ok);
                fragment.updateDeviceStatus(DeviceStatus.GREEN, text);

                return false;
            }
        };

        abstract boolean isApplicable(HomeFragment fragment);

        /**
         * The default does nothing, and NORMAL keeps it.
         */
        void navigate(HomeFragment fragment) {
        }
    }

    enum DeviceStatus {
        GREEN, YELLOW, RED
    }

}
