/*
 * Runs the upgrade screen: it shows whether the device is protected, how long the subscription has
 * left, and which protection features exist, and it offers an Upgrade (enter a new code) button
 * and a Buy button. Button clicks, dialog results, activity results and service-state changes each
 * post a message to the handler, and handleMessage does the work once the current callback has
 * returned. The upgrade path runs from the input dialog, through a MSG_START_UPDATE_HELPER
 * message, to UpdateHelperActivity started for result, then to MSG_HANDLE_RESULT, which shows a
 * toast or the error dialog. Both buttons are disabled when clicked and re-enabled when the dialog
 * or purchase flow that followed closes, ends or cannot start.
 */
package com.telteno.ms.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telteno.ms.R;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.ServiceState;
import com.telteno.ms.tracking.TrackingHelper;

import java.util.ArrayList;

import app.scan.FeatureFlags;
import app.scan.ProtectionFeature;
import app.scan.DeviceLimitState;
import app.scan.NotificationIntents;
import app.scan.ServiceStateInfo;

public class UpgradeFragment extends BaseFeatureView implements
    View.OnClickListener,
    Handler.Callback,
    AppDialog.IDialogListener,
    DeviceLimitState.ServiceStateListener,
    IPurchaseOperationStartedListener {

    @Override
    protected final String getLogTag() {
        return "UpgradeFragment";
    }

    /**
     * The three dialog tags are used both to create dialogs in createDialog and to tell callbacks
     * apart in onResult and onItemSelected; the three Key strings are the bundle keys written in
     * onSaveInstanceState and read back in onCreateView.
     */
    private final String errorDialogTag = "upgradeFrag.error_dialog";
    private final String editorDialogTag = "upgradeFrag.editor_dialog";
    private final String purchaseTypeTag = "upgradeFrag.purchase_type";
    private final String updaterStartedKey = "upgradeFrag.updater_started";
    private final String relaunchEditorKey = "upgradeFrag.relaunch_editor";
    private final String updateResultKey = "upgradeFrag.update_result";

    /**
     * Message codes handled in handleMessage; because each is sent through the handler, the work
     * runs after the posting callback has returned.
     */
    private final int MSG_START_UPDATE_HELPER = 10;
    private final int MSG_SHOW_EDITOR_DIALOG = 20;
    private final int MSG_HANDLE_RESULT = 30;
    private final int MSG_REFRESH_STATE = 40;

    private TextView statusText;
    private TextView expiryText;
    private TextView expiryHintView;
    private View upgradeButton;
    private TextView buyButton;
    private TextView infoTextView;

    /**
     * updaterStarted is true from launching UpdateHelperActivity until its result arrives;
     * relaunchEditor makes the next closed dialog reopen the code editor; updateResult is the code
     * the error dialog describes. All three survive activity recreation through the saved instance
     * state.
     */
    private boolean updaterStarted = false;
    private boolean relaunchEditor = false;
    private int updateResult;
    private final String subscriptionKeyTag = "upgradeFrag.subsKey";
    private final int startingDialogCode = 1;
    /**
     * Read once from resources in onCreateView; updateButtons shows the Upgrade button only when
     * this is true.
     */
    private boolean updaterAvailable;

    /**
     * Inflates the layout, hides every feature row whose boolean resource is false, wires both
     * buttons to onClick, restores saved flow state and registers for service-state changes.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.upgrade_layout, container,
            false);
        UiHelper.checkTag(view);
        ((ImageView) view.findViewById(R.id.view_left_icon)).setVisibility(View.GONE);
        ((ImageView) view.findViewById(R.id.view_right_icon)).setVisibility(View.GONE);
        
        statusText = (TextView) view
            .findViewById(R.id.layout_bottom_item_status_text);
        statusText.setText(R.string.status_view_not_protected);
        ((ViewGroup.MarginLayoutParams) statusText.getLayoutParams()).setMargins(0, 0, 0, 0);
        
        final Context context = getActivity();
        ((TextView) view.findViewById(R.id.text_part_1)).setText(getString(R.string.upgrade_first_line,
            getString(R.string.app_name)));
        
        FeatureFlags.refresh();
        // Service name depends on whether a products address is configured
        final String service = getString(
            !"https://%1$s.gateway.example/client-api/v3/clients/me/products".isEmpty()
                ? 2131755327 : 2131755540);
        
        ((TextView) view.findViewById(R.id.text_part_2)).setText(getString(
            R.string.upgrade_second_line, service));

        expiryText = (TextView) view.findViewById(R.id.upgrade_expires_in);
        expiryHintView = (TextView) view
            .findViewById(R.id.upgrade_info_no_subscription);

        // Each feature row stays visible only if its boolean resource is true; the finder row also
        // gets a description built around the PIN lock title.
        if (!context.getResources().getBoolean(
            ProtectionFeature.ANTI_VIRUS.secondaryResId))
            view.findViewById(R.id.state_anti_virus).setVisibility(View.GONE);
        if (!context.getResources().getBoolean(
            ProtectionFeature.APPLICATION_PRIVACY.secondaryResId))
            view.findViewById(R.id.state_application_privacy).setVisibility(
                View.GONE);
        if (!context.getResources().getBoolean(
            ProtectionFeature.BROWSING_PROTECTION.secondaryResId))
            view.findViewById(R.id.state_browsing_protection).setVisibility(
                View.GONE);
        if (!context.getResources().getBoolean(
            ProtectionFeature.BANKING_PROTECTION.secondaryResId))
            view.findViewById(R.id.state_banking_protection).setVisibility(
                View.GONE);
        if (!context.getResources().getBoolean(
            ProtectionFeature.FINDER.secondaryResId))
            view.findViewById(R.id.state_finder).setVisibility(View.GONE);
        else
            ((TextView) view.findViewById(R.id.state_finder_description)).
                setText(getString(R.string.state_finder_description, getString(R.string.pin_lock_title)));
        if (!context.getResources().getBoolean(
            ProtectionFeature.PARENTAL_CONTROL.secondaryResId))
            view.findViewById(R.id.state_parental_control).setVisibility(
                View.GONE);

        updaterAvailable = UiHelper.hasEnterNewCode(getResources());
        upgradeButton = view.findViewById(R.id.bottom_upgrade_button);
        upgradeButton.setOnClickListener(this);

        buyButton = (TextView)view.findViewById(R.id.bottom_buy_button);
        buyButton.setOnClickListener(this);
        
        infoTextView = (TextView) view.findViewById(R.id.bottom_info_text);
        // Restoring these fields lets a pending error code or editor relaunch survive a
        // configuration change.
        if (savedInstanceState != null) {
            updaterStarted = savedInstanceState.getBoolean(updaterStartedKey);
            relaunchEditor = savedInstanceState.getBoolean(relaunchEditorKey);
            updateResult = savedInstanceState.getInt(updateResultKey);
        }
        // Add listener for service state changes
        DeviceLimitState.getInstance().addListener(this);
        return view;
    }
    
    /**
     * The host activity must implement IIabWrapper, or the cast throws; its helper is disposed
     * while this screen is shown.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        IabActivityHelper.IIabWrapper activity = 
                (IabActivityHelper.IIabWrapper)getActivity(); 
        activity.disposeHelper();
    }

    /**
     * Refreshes the status, then re-enables the buttons only when no dialog is open, since an open
     * dialog means a flow started by a click is still running.
     */
    @Override
    public void onResume() {
        super.onResume();
        FeatureViewTitleTextSizeSetter.fitStatusTitle(statusText);

        updateSubscriptionStatus();

        if (dialog == null && getActivity() != null) {
            buyButton.setEnabled(true);
            updateButtons();
            upgradeButton.setEnabled(true);
        }
        
        // The host must be MainActivity; its arguments can ask for the purchase flow to start as
        // soon as the screen appears.
        Bundle args = ((MainActivity)getActivity()).fragmentArguments;
        if (args != null) {
            if (args.getBoolean("UpgradeFragment.arg.start.buy",
                    false)) {
                // The flag is removed before launching, so a later resume does not start the
                // purchase again.
                args.remove("UpgradeFragment.arg.start.buy");
                launchPurchaseFlow();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(updaterStartedKey, updaterStarted);
        outState.putBoolean(relaunchEditorKey, relaunchEditor);
        outState.putInt(updateResultKey, updateResult);
    }

    /**
     * When the activity is finishing, setup is started again on the helper that onViewCreated
     * disposed.
     */
    @Override
    public void onDestroy() {
        if (getActivity().isFinishing())
            ((IabActivityHelper.IIabWrapper)getActivity()).startSetup();
        super.onDestroy();
    }

    @Override
    public void onStop() {
        DeviceLimitState.getInstance().removeListener(this);
        super.onStop();
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 127 is the request code used when UpdateHelperActivity is started in handleMessage; the
        // request and result codes travel as arg1 and arg2.
        if (requestCode == 127) {
            updaterStarted = false;
            Message msg = handler.obtainMessage(MSG_HANDLE_RESULT, requestCode,
                resultCode);
            handler.sendMessage(msg);
        }
    }

    /**
     * Disables both buttons first so a second tap cannot start a parallel flow; onResult,
     * onPurchaseFlowEnded, onPurchaseOperationStarted or a failed dialog enables them again.
     */
    @Override
    public void onClick(View view) { // The Upgrade and Buy Button click listener
    
        if (getActivity() != null) {
            buyButton.setEnabled(false);
            updateButtons();
            upgradeButton.setEnabled(false);
        }
            
        if (view.getId() == upgradeButton.getId()) {
            Message msg = handler.obtainMessage(MSG_SHOW_EDITOR_DIALOG);
            // arg1 = 1 tells handleMessage to clear any earlier input before the editor opens.
            msg.arg1 = 1;
            handler.sendMessage(msg);

        } else if (view.getId() == buyButton.getId()) {
            launchPurchaseFlow();
        }

    }

    /**
     * Tracks the event, sends a user who is neither activated nor holding a stored activation code
     * to activation, and otherwise chooses by the number of visible quick tips: with 3 tips a
     * choice dialog opens and onItemSelected handles the pick, with 1 tip that tip is handled
     * directly, and with none nothing is started.
     */
    private void launchPurchaseFlow() {
        TrackingHelper.getInstance().trackEvent(19);
        FeatureFlags.refresh();
        // Only when a store address is configured
        if (!"https://store.example/iframe/sso/".isEmpty()) {
            FeatureFlags.refresh();
            if (!FeatureFlags.isActivated()
                && TextUtils.isEmpty(ApplicationSettings.getInstance().
                getString(ApplicationSettings.Key.SAFE_ACTIVATION_CODE))) {
                redirectToActivation();
                return;
            }
        }
        ArrayList<String> visibleQuickTips = 
                UiHelper.getVisibleQuickTips(getResources(), false);
        if(visibleQuickTips.size() > 1) {
            dialog = createDialog(purchaseTypeTag);
        } else if(visibleQuickTips.isEmpty() == false){
            UiHelper.handleUpsellAction(visibleQuickTips.get(0), getActivity(), getActivity(), this);
        }
    }

    /** Not activated and no Safe activation code: the activation screen comes before any purchase. */
    private void redirectToActivation() {
        startActivity(NotificationIntents.createActivationIntent(getActivity()));
    }
        
    /**
     * Re-enables the buttons before the base class finishes its own handling.
     */
    @Override
    protected final void onPurchaseFlowEnded() {
        
        if (getActivity() != null) {
            buyButton.setEnabled(true);
            updateButtons();
            upgradeButton.setEnabled(true);
        }
        
        super.onPurchaseFlowEnded();
    }
    
    /**
     * Choice 2 on the editor dialog takes the typed code and passes it in a bundle to
     * MSG_START_UPDATE_HELPER; any other result overwrites updateResult with 1, then reopens the
     * editor if an error asked for it, or re-enables the buttons. The base class always sees the
     * result.
     */
    @Override
    public final void onResult(int which, String tag) {
        if (editorDialogTag.equals(tag) && which == 2) {
            String newSubscriptionKey = AppDialog.getInputText();
            Bundle subKeyBundle = new Bundle();
            subKeyBundle.putString(subscriptionKeyTag, newSubscriptionKey);
            
            Message msg = handler
                .obtainMessage(MSG_START_UPDATE_HELPER);
            msg.setData(subKeyBundle);
            handler.sendMessage(msg);
        } else {
            updateResult = 1;
            // editor dialog cancelled or another dialog closed
            if (relaunchEditor) {
                relaunchEditor = false;
                // An empty message has arg1 = 0, so the input text is not cleared and the user can
                // correct the code that failed.
                handler.sendEmptyMessage(MSG_SHOW_EDITOR_DIALOG);
            } else if (getActivity() != null) {
                buyButton.setEnabled(true);
                updateButtons();
                upgradeButton.setEnabled(true);
            }
        }
        super.onResult(which, tag);
    }
    
    /**
     * Ends the purchase flow state, then uses which as an index into the freshly read list of
     * visible quick tips.
     */
    @Override
    public final void onItemSelected(int which, String tag) {
        if (purchaseTypeTag.equals(tag)){
            onPurchaseFlowEnded();
            ArrayList<String> visibleQuickTips = 
                        UiHelper.getVisibleQuickTips(getResources(), false);
            UiHelper.handleUpsellAction(visibleQuickTips.get(which), getActivity(), 
                        getActivity(), this);
        }
    }
    
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
        case MSG_START_UPDATE_HELPER: {
            Bundle bndl = msg.getData();
            String subKey = bndl.getString(subscriptionKeyTag);
            // The typed code is normalized before it is passed to UpdateHelperActivity.
            subKey = UiHelper.normalizeActivationCode(subKey);
            
            Intent scanHelper = new Intent(getActivity(),
                UpdateHelperActivity.class);
            scanHelper.putExtra("updatehelper.starting_dialog_code",
                startingDialogCode);
            scanHelper.putExtra("updatehelper.subscription_key",
                subKey);
            scanHelper.putExtra("updatehelper.activation_type", 
                12);
            // Started from the activity with request code 127; updaterStarted stays true until
            // onActivityResult clears it.
            getActivity().startActivityForResult(scanHelper,
                127);
            updaterStarted = true;
            break;
        }
        case MSG_SHOW_EDITOR_DIALOG: {
            if (msg.arg1 == 1) {
                AppDialog.clearInputText();
            }                    
            dialog = createDialog(editorDialogTag);                   
            
            // A null tag means no editor was shown, so the buttons are re-enabled here; otherwise
            // they stay disabled until onResult.
            if (dialog == null && getActivity() != null) {
                buyButton.setEnabled(true);
                updateButtons();
                upgradeButton.setEnabled(true);
            }
            break;
        } case MSG_HANDLE_RESULT: {
            int requestCode = msg.arg1;
            int resultCode = msg.arg2;

            // Activity.RESULT_OK (-1) and 1 count as success, 10 to 13 end silently, and every
            // other code shows the error dialog; for example, -19 stores -19 in updateResult and
            // sets relaunchEditor, so closing the error dialog reopens the editor with the
            // previous input.
            switch (resultCode) {

                case Activity.RESULT_OK:
                case 1:
                    // Successful activation or updating of subscription
                    UiHelper.showSubscriptionToast(getActivity(),
                        R.string.base_main_subscription_update_successful_dialog_text);
                    TrackingHelper.getInstance().trackEvent(6, "manual", true);
                    break;
                    
                case 10:
                case 11:
                case 12:
                case 13:
                    // Do nothing - no notification needed
                    break;
                    
                default:
                    
                    // Show the error dialog; for -19 the code editor is shown again afterwards.
                    relaunchEditor = (resultCode == -19);
                    updateResult = resultCode;
                    showDialog(errorDialogTag);
                    TrackingHelper.getInstance().trackEvent(6, "manual", false);
                    break;
            } 
            break;
        } case MSG_REFRESH_STATE : {                
            updateSubscriptionStatus();
            updateButtons();
            break;
        } default: {
            return super.handleMessage(msg);
        }
        }
        return true;
    }

    /**
     * Returns the tag of the dialog that was shown, or null when none was; unknown tags go to the
     * base class.
     */
    @Override
    protected final String createDialog(String tag) {
        if (tag.equals(editorDialogTag)) {
            return AppDialog.showInputDialog(editorDialogTag, getActivity(),
                this);
        } else if (tag.equals(purchaseTypeTag)) {
            return AppDialog.showChoiceDialog(307, purchaseTypeTag, getActivity(), this);
        }
        else if (tag.equals(errorDialogTag)) {
            return UiHelper.showErrorMessage(updateResult, this,
                getActivity(), errorDialogTag);
            
        } else {
            return super.createDialog(tag);
        }
    }

    /**
     * Only posts a message; the refresh runs later in handleMessage, not inside the listener
     * callback.
     */
    @Override
    public final void onStateChanged(ServiceState newState, ServiceStateInfo status) {
        handler.sendEmptyMessage(MSG_REFRESH_STATE);
    }

    /**
     * Expiry text is shown only when the level is not Free, days left is at least 0 and the level
     * is not Expired: Valid with 0 days shows it, Expired with 5 days hides it. The status reads
     * protected when the effective state is Subscribed or the level is Valid.
     */
    private void updateSubscriptionStatus() {
        DeviceLimitState stateManager = DeviceLimitState.getInstance();
        ServiceStateInfo subInfo = stateManager.buildStatus();

        boolean isExpired = subInfo.level == ServiceStateInfo.StatusLevel.Expired;
        long remainingTime = subInfo.getDaysLeft();

        boolean showExpiryInformation = subInfo.level != ServiceStateInfo.StatusLevel.Free
            && remainingTime >= 0
            && !isExpired;

        if (showExpiryInformation) {
            expiryText.setVisibility(View.VISIBLE);

            SubscriptionStatusInfoProvider statusInfoProvider = new SubscriptionStatusInfoProvider(
                getActivity(), SubscriptionStatusInfoProvider.SubscriptionStatusClient.UPGRADE_VIEW);

            expiryText.setText(statusInfoProvider.statusText);
            
        } else {
            expiryText.setVisibility(View.GONE);
        }

        if (stateManager.getEffectiveState() == ServiceState.Subscribed
            || subInfo.level == ServiceStateInfo.StatusLevel.Valid) {

            statusText
                .setText(R.string.base_feature_view_protected_text);
            expiryHintView.setVisibility(View.GONE);

        } else {
            statusText.setText(R.string.status_view_not_protected);
            expiryHintView.setVisibility(View.VISIBLE);
        }
        buyButton.setText(UiHelper.getBuyButtonText());
        // ARGB colours: opaque red when expired, otherwise opaque green.
        statusText.setTextColor(isExpired ? 0xFFFF0000 : 0xFF00BE5F);
        fitStatusTitle(statusText);
    }
    
    /**
     * Re-enables the buttons once a purchase operation has started.
     */
    @Override
    public final void onPurchaseOperationStarted() {
        if (getActivity() != null) {
            buyButton.setEnabled(true);
            updateButtons();
            upgradeButton.setEnabled(true);
        }
    }
    
    /**
     * The Buy button is visible exactly when isPurchaseAllowed returns false (3650 is passed as
     * its last argument); Upgrade is visible only when the state is not Subscribed and
     * updaterAvailable is true. If the buy button text is the literal "Hide buy button", Buy is
     * hidden and the info hint is shown only when Upgrade is hidden as well; otherwise the info
     * text is hidden.
     */
    private void updateButtons(){
    
        DeviceLimitState stateManager = DeviceLimitState.getInstance();
        ServiceState effectiveState = stateManager.getEffectiveState();
        ServiceStateInfo subInfo = stateManager.buildStatus();
        
        boolean purchaseIsAllowed = 
                UiHelper.isPurchaseAllowed(subInfo, 
                UiHelper.getVisibleQuickTips(getActivity().getResources(), false), effectiveState, 365*10);
        
        buyButton.setVisibility((purchaseIsAllowed)?View.GONE:View.VISIBLE);
        
        if (effectiveState != ServiceState.Subscribed && updaterAvailable) {
            upgradeButton.setVisibility(View.VISIBLE);
        } else {
            upgradeButton.setVisibility(View.GONE);
        }
        
        if(false == buyButton.getText().toString().equals("Hide buy button")) {
            infoTextView.setVisibility(View.GONE);
        } else {
            buyButton.setVisibility(View.GONE);
            if (upgradeButton.getVisibility() != View.VISIBLE) {
                String psPackageName = getString(R.string.simple_cmp_package);
                String infoText = getString(R.string.buy_in_google_play_hint, psPackageName);
                infoTextView.setText(infoText);
                infoTextView.setVisibility(View.VISIBLE);
            }
        }
    }
    
    @Override
    public final String getTrackingName() {
        return "subscribe";
    }

    /**
     * Returns null unless quick_tips_labels contains the subscription quick-tips marker. Otherwise
     * the span opens quick tips with a list of slides that holds one entry for each visible "enter
     * new code" tip, and that list may be empty.
     */
    @Override
    protected final ClickableSpan createLinkSpan() {
        ClickableSpan clickableSpan = null;
        //check if the QuickTips for this view is enabled
        boolean quickTipsVisisble = false;
        String[] entireQuickTips =
                getResources().getStringArray(R.array.quick_tips_labels);

        for (String currString : entireQuickTips) {
            if (currString.equals("IS_SUBSCRIPTION_QUICKTIPS_VISIBLE")) {
                quickTipsVisisble = true;
                break;
            }
        }
        
        if (quickTipsVisisble) {
            final UpgradeFragment fragment = this;
            clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    ArrayList<String> visibleQuickTips =
                            UiHelper.getVisibleQuickTips(fragment.getResources(), true);
                    ArrayList<Integer> visibleSlides = new ArrayList<Integer>();
                    
                    for(String identifier : visibleQuickTips) {
                        if (identifier.equals(
                                "IS_SUBSCRIPTION_ENTER_NEW_CODE")) {
                            visibleSlides.add(2131755720);
                        }
               }
               
               Bundle quickTipsArgs = new Bundle();
               quickTipsArgs.putIntegerArrayList("com.telteno.fsms.QuickTipsSubscriptionTypes", visibleSlides);
               UiHelper.openQuickTips(fragment.getActivity(),
                           3, quickTipsArgs);
                }
            };
        }
        return clickableSpan;
    }
}
