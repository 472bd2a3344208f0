/*
 * Shows the parental control screen and turns its switches and menu rows into protected actions: a
 * master switch for the feature, a time-limit switch, rows for web categories, app control, the
 * security code and accessibility. Each user action becomes a message code that goes through
 * requestSecurityCheck, and handleMessage then runs it once the security code has been accepted.
 * SecurityCodeCache.authenticated and trustedNumberFragment.saveToDb are kept equal at every point
 * where either is set. Results from the setup wizard, the time-limit app list and the compliance
 * screen come back through onActivityResult. Settings changes and the app-list loader both end in
 * refreshSwitchStates, which redraws the enabled state of every control.
 */
package com.telteno.ms.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.telteno.common.DeviceComplianceChecker;
import com.telteno.ms.R;
import com.telteno.ms.accessibility.FsAccessibility;
import com.telteno.ms.engine.ProtectionService;
import com.telteno.ms.engine.SecurityCodeCache;
import com.telteno.ms.reputation.OrspCommon;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FSMSPasswordUtility;
import com.telteno.ms.tracking.TrackingHelper;
import com.telteno.ms.ui.dialogs.AccessibilityInfoDialog;
import com.telteno.ms.ui.dialogs.BaseDialog;
import com.telteno.ms.ui.dialogs.BugFixInstructionsDialog;
import com.telteno.parentalcontrol.ParentalControlSettings;

import java.util.AbstractCollection;
import java.util.List;

import app.scan.AppControlDatabase;
import app.scan.DeviceAdminHelper;
import app.scan.MessageCallback;
import app.scan.ProtectionFeature;
import app.scan.ProtectionManager;

/**
 * Fragment to represent Parental Control Feature. Note: Extends {@link BaseFeatureView}.
 */
public class ParentalControlFragment extends BaseFeatureView implements FsmsSimpleSwitchItem.OnCheckedChangeListener,
    View.OnClickListener, View.OnFocusChangeListener,
    BaseDialog.DialogResultListener {

    /**
     * Master feature switch; onCheckedChanged compares its checked state with
     * ProtectionFeature.PARENTAL_CONTROL.isActive to tell a user toggle from a change the code
     * made itself.
     */
    private FsmsSimpleSwitchItem parentalControlSwitch;
    private TextView statusText;

    private FsmsSimpleSwitchItem timeLimitSwitch;
    private TextView timeLimitLabel;
    private View timeLimitButtonView;
    private View timeLimitDetailView;

    private View webFilterView;
    private FsmsNumberedSettingItem webCategoriesItem;
    private FsmsNumberedSettingItem appListItem;

    private View trustedNumbersView;
    private FsmsSettingItem securityCodeItem;
    private View trustedNumbersItemView;

    private View appControlView;
    private View trustedNumbersLabelView;
    private EditText securityCodeEdit;
    private FsmsSettingItem accessibilityItem;

	private WebContentCategoryToUiHelper webCategoryHelper;
	/**
	 * Source of the time-limit state: isDirty() is read as whether time limits are on, and
	 * setEnabled(true/false) is called when the user turns them on or off.
	 */
	private AppControlDatabase timeLimitSettings;

    /**
     * Child fragment whose saveToDb flag is set every time the authentication flag changes, so
     * trusted-number edits are stored only while the security code is accepted.
     */
    private TrustedNumberFragment trustedNumberFragment;

    private Integer appListSize; // Size of the loaded app list, null until the list has been loaded

    /**
     * Registered in onResume and removed in onPause, so settings changes refresh the screen only
     * while it is in the foreground.
     */
    private final ParentalControlSettingsChangedListener settingsChangedListener = new ParentalControlSettingsChangedListener();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // UiHelper.checkTag runs on the inflated root before it is returned to the framework.
        View v = inflater.inflate(R.layout.parentalcontrol_fragment, container, false);
        UiHelper.checkTag(v);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        parentalControlSwitch = (FsmsSimpleSwitchItem) view.findViewById(R.id.switch_parental_control);
        statusText = (TextView) view.findViewById(R.id.parental_control_status);

        timeLimitSwitch = (FsmsSimpleSwitchItem) view.findViewById(R.id.switch_app_time_limits);
        timeLimitLabel = (TextView) view.findViewById(R.id.label_app_time_limits);
        timeLimitButtonView = (View) view.findViewById(R.id.setup_app_time_limits_btn);
        timeLimitDetailView = (View) view.findViewById(R.id.text_app_time_limits);

        // These lookups rely on the inflated layout containing each of these IDs; securityCodeEdit
        // in particular is used at once, so a missing view fails here rather than later.
        webFilterView = view.findViewById(2131230978);
        webCategoriesItem = (FsmsNumberedSettingItem) view.findViewById(2131230980);
        appListItem = (FsmsNumberedSettingItem) view.findViewById(2131230977);
        trustedNumbersView = view.findViewById(2131231436);
        securityCodeItem = (FsmsSettingItem) view.findViewById(2131230954);
        trustedNumbersItemView = view.findViewById(2131231025);
        appControlView = view.findViewById(2131231023);
        trustedNumbersLabelView = view.findViewById(2131231026);
        securityCodeEdit = (EditText) view.findViewById(2131231024);
        // Focus on the security code field starts authentication through onFocusChange, so typing
        // in it needs the code.
        securityCodeEdit.setOnFocusChangeListener(this);
        accessibilityItem = (FsmsSettingItem) view.findViewById(2131231030);
        // Long-click is turned off; together with the selection callback below, copy and paste
        // stay unavailable until the code is accepted.
        securityCodeEdit.setLongClickable(false);
        // Text selection actions are only offered once the security code has been entered
        securityCodeEdit.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return SecurityCodeCache.getInstance().authenticated;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }
        });
        // The flag is seeded from the current authentication state because a new view can be
        // created while the user is still authenticated.
        trustedNumberFragment = (TrustedNumberFragment) getChildFragmentManager().findFragmentById(2131231639);
        trustedNumberFragment.saveToDb = SecurityCodeCache.getInstance().authenticated;
        timeLimitSettings = ProtectionManager.getInstance().getSyncManager();
        // Loader 0 uses the callbacks from getDataLoaderCallbacks; createAppListLoader and
        // onListLoaded below are the overrides that supply the loader and receive its list.
        LoaderManager.getInstance(this).initLoader(0, null, getDataLoaderCallbacks());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The editor-type extra is written into the host activity's intent before super.onCreate,
        // so base-class code run during creation already sees it.
        getActivity().getIntent().putExtra("extra_editor_type", 501);
		// Built here because countUncategorizedApps reads its items on every refresh.
		webCategoryHelper = new WebContentCategoryToUiHelper(getActivity());

        super.onCreate(savedInstanceState);
    }

    @Override
    public final String getTrackingName() {
        return "parentalcontrol";
    }

    @Override
    public void onResume() {
        super.onResume();

        // A one-shot launch extra: it is removed at once so later resumes don't repeat the flow.
        // An authenticated user gets CHECK_COMPLIANCE with arg1=1 and arg2=1, which skips the
        // email and accessibility check and schedules the device check. Otherwise the screen is
        // refreshed first and the same message waits for the security code.
        if(getActivity().getIntent().getBooleanExtra("extra_09gdnb276  ,sj", false)) {
            getActivity().getIntent().removeExtra("extra_09gdnb276  ,sj");
            if (SecurityCodeCache.getInstance().authenticated) {
                Message msg = handler.obtainMessage(CHECK_COMPLIANCE, 1, 1);
                handler.sendMessage(msg);
            } else {
                refreshSwitchStates();
                requestSecurityCheck(CHECK_COMPLIANCE);
            }
        } else {
            refreshSwitchStates();
        }

        // Attaching after the refresh means the setChecked calls in refreshSwitchStates above
        // don't reach onCheckedChanged for the parental control switch, whose listener onPause
        // removes.
        parentalControlSwitch.setOnCheckedChangedListener(this);
        timeLimitSwitch.setOnCheckedChangedListener(this);
        timeLimitButtonView.setOnClickListener(this);
        webCategoriesItem.setOnClickListener(this);
        appListItem.setOnClickListener(this);
        securityCodeItem.setOnClickListener(this);
        accessibilityItem.setOnClickListener(this);

        ParentalControlSettings.getInstance().addListener(settingsChangedListener);

        ParentalControlSettings parentalControlSettings = ParentalControlSettings.getInstance();
        // The dialog is shown on every resume while both the rules-cleared flag and the feature
        // are set; the flag is cleared only by the DISABLE_PARENTAL_CONTROL, TIME_LIMIT_SETTINGS
        // and APP_CONTROL_SETTINGS handlers.
        boolean isBugPresent = parentalControlSettings.getBoolean(ParentalControlSettings.ParentalControlKey.IS_MS_PARENTAL_RULES_CLEARED_BY_BUG);
        if (isBugPresent && parentalControlSettings.isParentalControlEnabled()) {
            BugFixInstructionsDialog dialog = new BugFixInstructionsDialog();
            dialog.setShowsDialog(true);
            dialog.show2(getChildFragmentManager(), "dialog_bug_fix_instructions");
            TrackingHelper.getInstance().trackEvent(84);
        }
    }

    @Override
    public void onPause() {
        // Authentication is dropped only when the fragment or its activity is going away for good;
        // an ordinary pause, such as opening a child activity, keeps it so the user isn't asked
        // again on return.
        if(isRemoving() || getActivity().isFinishing()) {
            securityCodeEdit.clearFocus();
            SecurityCodeCache.getInstance().authenticated = false;
            trustedNumberFragment.saveToDb = false;
        }
        ParentalControlSettings.getInstance().removeListener(settingsChangedListener);
        parentalControlSwitch.setOnCheckedChangedListener(null);
        super.onPause();
    }

    /**
     * Copies the stored feature, time-limit and app-list state into every control. Nothing happens
     * when the fragment is detached, because every value needs the activity.
     */
    private void refreshSwitchStates() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            boolean isParentalControlSwitchOn = ProtectionFeature.PARENTAL_CONTROL.isActive(activity);
            // Sub-controls need both the feature to be active and PARENTAL_CONTROL_ENABLED to be
            // settable. For example, if the feature is active but canSet returns false, the master
            // switch shows checked while every row below it is disabled.
            boolean isParentalControlEnabled = isParentalControlSwitchOn
                    && ParentalControlSettings.getInstance().canSet(ParentalControlSettings.ParentalControlKey.PARENTAL_CONTROL_ENABLED);
            parentalControlSwitch.setChecked(isParentalControlSwitchOn);
            parentalControlSwitch.setActivated(isParentalControlSwitchOn);

            boolean isTimeLimitSettingsOn = timeLimitSettings.isDirty();
            timeLimitSwitch.setChecked(isTimeLimitSettingsOn);
            timeLimitSwitch.setEnabled(isParentalControlEnabled);
            timeLimitLabel.setEnabled(isParentalControlEnabled);
            // The setup button needs time limits to be on as well, so turning the switch off greys
            // it out even while parental control is enabled.
            timeLimitButtonView.setEnabled(isParentalControlEnabled && isTimeLimitSettingsOn);
            timeLimitDetailView.setEnabled(isParentalControlEnabled);

            webFilterView.setEnabled(isParentalControlEnabled);
            webCategoriesItem.setEnabled(isParentalControlEnabled);
            appListItem.setEnabled(isParentalControlEnabled);

            int uncategorizedAppsCount = countUncategorizedApps();
            webCategoriesItem.setItemNumber(uncategorizedAppsCount);

            // appListSize works only as a "loaded" marker: the number shown is the size of the
            // filtered package set, and it stays 0 until onListLoaded has run.
            if(appListSize != null) {
                AbstractCollection packages = timeLimitSettings.getPackageNamesFiltered(true);
                appListItem.setItemNumber(packages.size());
			} else {
				appListItem.setItemNumber(0);
			}

            trustedNumbersView.setEnabled(isParentalControlEnabled);
            securityCodeItem.setEnabled(isParentalControlEnabled);
            trustedNumbersItemView.setEnabled(isParentalControlEnabled);

            appControlView.setEnabled(isParentalControlEnabled);
            trustedNumbersLabelView.setEnabled(isParentalControlEnabled);
            securityCodeEdit.setEnabled(isParentalControlEnabled);
            accessibilityItem.setEnabled(isParentalControlEnabled);

			// Hide the accessibility option if parental control is OFF or the user has already enabled accessibility once.
            boolean isAccessibilityEnabled = false;
            if(isParentalControlSwitchOn) {
                isAccessibilityEnabled = !ApplicationSettings.getInstance().getBoolean(ApplicationSettings.Key.USER_ENABLED_ACCESSIBILITY_ONCE);
            }
            if(!isAccessibilityEnabled) {
                accessibilityItem.setVisibility(View.GONE);
                if(getView() != null) {
                    getView().findViewById(R.id.separator_accessibility).setVisibility(View.GONE);
                }
            }

			FeatureViewTitleTextSizeSetter.fitFeatureTitle(parentalControlSwitch.titleView);

			fitStatusTitle(statusText);
        }
    }

    /**
     * Counts blocked category codes that match no subcategory known to webCategoryHelper. Example:
     * blocked codes {a, b, x} and helper children with codes {a, b} remove a and b, leaving a
     * count of 1.
     */
    private int countUncategorizedApps() {
        AbstractCollection packages = ParentalControlSettings.getInstance().getBlockedCategories();
        for (IconCheckBoxListAdapter.WebCategoryListItem category : webCategoryHelper.items) {
            for(OrspCommon.OrspCategory webSubCategory : category.children) {
                packages.remove(webSubCategory.code);
            }
        }
        return packages.size();
    }

    @Override
    protected final String getLogTag() {
        return "ParentalControlFragment";
    }

    @Override
    public final void onCheckedChanged(FsmsSimpleSwitchItem checkBox, boolean isChecked) {
        // A message is posted only when the new checked state differs from the real feature state,
        // so reverting the switch to match that state does nothing here.
        if(checkBox.getId() == parentalControlSwitch.getId()) {
            boolean isParentalControlSwitchOn = ProtectionFeature.PARENTAL_CONTROL.isActive(getActivity());
            if(isParentalControlSwitchOn != isChecked) {
                handler.sendEmptyMessage(ENABLE_PARENTAL_CONTROL);
            }
        } else if(checkBox.getId() == timeLimitSwitch.getId()) {
            boolean isTimeLimitSettingsOn = timeLimitSettings.isDirty();
            // Both turning on and turning off time limits need the security code;
            // TIME_LIMIT_ENABLE_CHECK then reads the switch to decide which.
            if(isTimeLimitSettingsOn != isChecked) {
                requestSecurityCheck(TIME_LIMIT_ENABLE_CHECK);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Coming back from the wizard counts as authenticated only if a master password now
        // exists. A cancelled wizard leaves the feature unchanged; RESULT_OK enables it, any other
        // non-cancel result sends false, and the device compliance check follows either way.
        if(requestCode == SETUP_WIZARD_REQUEST && FSMSPasswordUtility.hasMasterPassword()) {
        	SecurityCodeCache.getInstance().authenticated = true;
	        trustedNumberFragment.saveToDb = true;
            if (resultCode != Activity.RESULT_CANCELED) {
                ProtectionManager.getInstance().sendFeatureMessage(ProtectionFeature.PARENTAL_CONTROL.ordinal(), resultCode == Activity.RESULT_OK);
                handler.sendEmptyMessage(ENABLE_PARENTAL_CONTROL_CHECK);
            }
        } else if (requestCode == TIME_LIMIT_REQUEST) {
            // Storing pref_time_limit_once lets later switch-ons skip the app list and enable
            // limits at once, as TIME_LIMIT_ENABLE_CHECK does.
            if (resultCode == Activity.RESULT_OK) { // Apply for time limit settings
                SharedPreferences sharedPreference = getActivity().getSharedPreferences("fsms_shared.prefs", Context.MODE_PRIVATE);
                sharedPreference.edit().putBoolean("pref_time_limit_once", true).apply();
                timeLimitSettings.setEnabled(true);
                handler.sendEmptyMessage(REFRESH_SWITCH_STATE);
            } else {
                SharedPreferences sharedPreference = getActivity().getSharedPreferences("fsms_shared.prefs", Context.MODE_PRIVATE);
                boolean runOnce = sharedPreference.getBoolean("pref_time_limit_once", false);
                // If time limits were never applied, a cancelled app list sets the switch back to
                // off; after one successful apply it is left as the user set it.
                if (!runOnce) {
                    timeLimitSwitch.setChecked(false);
                }
            }
        } else if(requestCode == COMPLIANCE_REQUEST) {
            // Returning from the compliance screen marks the user as authenticated whatever its
            // result code.
            SecurityCodeCache.getInstance().authenticated = true;
            trustedNumberFragment.saveToDb = true;
        }
    }

    @Override
    public boolean handleMessage(final Message msg) {
        if(msg.what == ENABLE_PARENTAL_CONTROL) {
            // If the enabled key can't be set, authentication is dropped, a toast explains it, and
            // the switch goes back to the feature's real state.
            if(!ParentalControlSettings.getInstance().canSet(ParentalControlSettings.ParentalControlKey.PARENTAL_CONTROL_ENABLED)) {
                securityCodeEdit.clearFocus();
                SecurityCodeCache.getInstance().authenticated = false;
                trustedNumberFragment.saveToDb = false;
                Toast spbToast = Toast.makeText(getActivity(), R.string.s_parental_switch_disabled_not_set, Toast.LENGTH_SHORT);
                spbToast.show();
                parentalControlSwitch
                        .setChecked(ProtectionFeature.PARENTAL_CONTROL.isActive(getActivity()));
            } else if(parentalControlSwitch.isChecked()) {
                // Enable Parental Control
                boolean passwordSet = FSMSPasswordUtility.hasMasterPassword() &&
                        DeviceAdminHelper.getInstance().isAdminEnabled();
                // Both a master password and an active device admin are needed; if either is
                // missing the setup wizard runs, and its result comes back as
                // SETUP_WIZARD_REQUEST.
                if(passwordSet) {
                    requestSecurityCheck(CHECK_COMPLIANCE);
                } else {
                    Intent intent = new Intent(getActivity(), AntiTheftSettingUpActivity.class);
                    intent.putExtra("wizard.extra_type", 1);
                    startActivityForResult(intent, SETUP_WIZARD_REQUEST);
                }
            } else {
                // Disable Parental Control
                if (ParentalControlSettings.getInstance().isParentalControlEnabled()) {
                    requestSecurityCheck(DISABLE_PARENTAL_CONTROL);
                }
            }
        } else if(msg.what == DISABLE_PARENTAL_CONTROL) {
            ParentalControlSettings settings = ParentalControlSettings.getInstance();
            // If the rules-cleared flag is set, it and the stored rules are cleared before the
            // feature is turned off.
            boolean isBugPresent = settings.getBoolean(ParentalControlSettings.ParentalControlKey.IS_MS_PARENTAL_RULES_CLEARED_BY_BUG);
            if (isBugPresent) {
                ParentalControlSettings.getInstance().clearMsParentalRulesFlag();
                TrackingHelper.getInstance().trackEvent(85);
                ProtectionService.clearParentalControlRules();
            }
            SecurityCodeCache.getInstance().authenticated = true;
            trustedNumberFragment.saveToDb = true;
	        ProtectionManager.getInstance().sendFeatureMessage(ProtectionFeature.PARENTAL_CONTROL.ordinal(), false);
        } else if(msg.what == CHECK_COMPLIANCE) {
	        SecurityCodeCache.getInstance().authenticated = true;
	        trustedNumberFragment.saveToDb = true;

            // checking compliance
            FragmentActivity activity = getActivity();

            // A user is compliant only with a non-empty stored email for which accountExists
            // returns false, plus the accessibility service turned on.
            String emailAddress = ApplicationSettings.getInstance()
                    .getString(ApplicationSettings.Key.EMAIL_ADDRESS);

            boolean isValidEmail = !TextUtils.isEmpty(emailAddress)
                    && !TrustedNumberFragment.accountExists(activity, emailAddress);

            boolean isAccessibilityEnabled = FsAccessibility.isServiceEnabled(activity);

            int BIT_HAS_ONE_ENABLE = 1;

            // Example: a message with arg1=0 and an empty email is non-compliant and opens the
            // wizard. With arg1=1, as sent from onResume, the result is never non-compliant.
            boolean isNonCompliant = msg.arg1 != BIT_HAS_ONE_ENABLE &&
                    (!isValidEmail || !isAccessibilityEnabled);

            if(isNonCompliant) {
                Intent intent = new Intent(getActivity(), AntiTheftSettingUpActivity.class);
                intent.putExtra("wizard.extra_type", 1);
                startActivityForResult(intent, SETUP_WIZARD_REQUEST);
            } else {
	            SecurityCodeCache.getInstance().authenticated = true;
	            trustedNumberFragment.saveToDb = true;

	            // Enable Parental Control
	            ProtectionManager.getInstance().sendFeatureMessage(ProtectionFeature.PARENTAL_CONTROL.ordinal(), true);

	            // Check device compliance only when the caller asked for it.
                if(msg.arg2 == BIT_HAS_ONE_ENABLE) {
                    // Messages sent with sendEmptyMessage have arg2=0, so in this file only the
                    // onResume path queues this check, 100 ms later.
                    handler.sendEmptyMessageDelayed(ENABLE_PARENTAL_CONTROL_CHECK, 100);
                }
            }
        } else if(msg.what == RESET_FOCUS) {
            // Treated as a wrong security code: focus and authentication are dropped, the screen
            // is refreshed and an error toast is shown.
            securityCodeEdit.clearFocus();
            SecurityCodeCache.getInstance().authenticated = false;
            trustedNumberFragment.saveToDb = false;
            refreshSwitchStates();
            Toast spbToast = Toast.makeText(getActivity(), R.string.s_incorrect_security_code_error, Toast.LENGTH_LONG);
            spbToast.show();
        } else if(msg.what == KEYBOARD_HIDDEN) {
	        // Same reset as RESET_FOCUS but with no error toast.
	        securityCodeEdit.clearFocus();
	        SecurityCodeCache.getInstance().authenticated = false;
	        trustedNumberFragment.saveToDb = false;
            refreshSwitchStates();
        } else if (msg.what == REFRESH_SWITCH_STATE) {
            refreshSwitchStates();
        } else if (msg.what == TIME_LIMIT_SETTINGS) {
            // Any cleared-rules state is reset before the app list opens, so the new time-limit
            // settings start from empty rules.
            ParentalControlSettings settings = ParentalControlSettings.getInstance();
            boolean isBugPresent = settings.getBoolean(ParentalControlSettings.ParentalControlKey.IS_MS_PARENTAL_RULES_CLEARED_BY_BUG);
            if (isBugPresent && settings.isParentalControlEnabled()) {
                ParentalControlSettings.getInstance().clearMsParentalRulesFlag();
                TrackingHelper.getInstance().trackEvent(85);
                ProtectionService.clearParentalControlRules();
            }

            SecurityCodeCache.getInstance().authenticated = true;
            trustedNumberFragment.saveToDb = true;
            Intent intent = new Intent(getActivity(), ParentalControlApplicationListActivity.class);
            intent.putExtra("extra_is_set_time_limits_mode", true);
            // The result comes back as TIME_LIMIT_REQUEST, where RESULT_OK records the first apply
            // and turns limits on.
            startActivityForResult(intent, TIME_LIMIT_REQUEST);
        } else if (msg.what == TIME_LIMIT_ENABLE_CHECK) {
            SecurityCodeCache.getInstance().authenticated = true;
            trustedNumberFragment.saveToDb = true;
            SharedPreferences sharedPreference = getActivity().getSharedPreferences("fsms_shared.prefs", Context.MODE_PRIVATE);
            boolean runOnce = sharedPreference.getBoolean("pref_time_limit_once", false);
            // Off turns limits off. On after a past apply turns them on at once. On with no past
            // apply opens the app list through TIME_LIMIT_SETTINGS first.
            if (!timeLimitSwitch.isChecked()) {
                         timeLimitSettings.setEnabled(false);
                         refreshSwitchStates();
            } else {
                if (runOnce) {
                    timeLimitSettings.setEnabled(true); // Already applied the settings
                    refreshSwitchStates();
                } else {
                    handler.sendEmptyMessage(TIME_LIMIT_SETTINGS);
                }
            }
        } else if (msg.what == WEBFILTER_CATEGORY_SETTINGS) {
            SecurityCodeCache.getInstance().authenticated = true;
            trustedNumberFragment.saveToDb = true;
            // Opened with launchIntent, so no result is handled here; the count comes back through
            // the next refresh.
            Intent intent = new Intent(getActivity(), ParentalControlWebCategoriesActivity.class);
            launchIntent(intent);
        } else if (msg.what == APP_CONTROL_SETTINGS) {
            ParentalControlSettings settings = ParentalControlSettings.getInstance();
            boolean isBugPresent = settings.getBoolean(ParentalControlSettings.ParentalControlKey.IS_MS_PARENTAL_RULES_CLEARED_BY_BUG);
            // Same cleared-rules reset as TIME_LIMIT_SETTINGS, but the app list opens in plain
            // app-control mode with no result expected.
            if (isBugPresent && settings.isParentalControlEnabled()) {
                ParentalControlSettings.getInstance().clearMsParentalRulesFlag();
                TrackingHelper.getInstance().trackEvent(85);
                ProtectionService.clearParentalControlRules();
            }

            SecurityCodeCache.getInstance().authenticated = true;
            trustedNumberFragment.saveToDb = true;
            Intent intent = new Intent(getActivity(), ParentalControlApplicationListActivity.class);
            intent.putExtra("extra_is_set_time_limits_mode", false);
            launchIntent(intent);
        } else if (msg.what == CHANGE_SECURITY_CODE) {
	        SecurityCodeCache.getInstance().authenticated = true;
	        trustedNumberFragment.saveToDb = true;
	        Intent intent = new Intent(getActivity(), SecurityCodeChangeActivity.class);
	        // The calling feature's enum name goes with the intent so the change screen knows
	        // which feature asked for it.
	        intent.putExtra("CALLING_ACTIVITY", ProtectionFeature.PARENTAL_CONTROL.name());
	        launchIntent(intent);
        } else if (msg.what == AUTHENTICATION_SUCCESSFUL) {
            // Only records authentication; it follows focus on the security code field.
            SecurityCodeCache.getInstance().authenticated = true;
            trustedNumberFragment.saveToDb = true;
        } else if (msg.what == SHOW_ACCESSIBILITY_SETTINGS) {
            // The return intent carries intent_show_pc so the user can come back to this feature
            // from system settings.
            Intent upIntent = new Intent(getActivity(), MainActivity.class);
            upIntent.putExtra("intent_show_pc", true);
            FsAccessibility.openAccessibilitySettings(getActivity(), upIntent);
        } else if(msg.what == SHOW_ACCESSIBILITY_DIALOG) {
	        SecurityCodeCache.getInstance().authenticated = true;
	        trustedNumberFragment.saveToDb = true;

            // The tag must match the one checked in onDialogResult, or the positive button won't
            // open the settings.
            AccessibilityInfoDialog infoDialog = new AccessibilityInfoDialog();
            infoDialog.setShowsDialog(true);
            infoDialog.show2(getChildFragmentManager(), "dialog_he89f,an-safdj");
        } else if (msg.what == ENABLE_PARENTAL_CONTROL_CHECK) {
            DeviceComplianceChecker mDeviceComplianceChecker  = new  DeviceComplianceChecker(getActivity());
            // Only a non-compliant device opens the compliance screen; the checker object goes
            // with it as an extra, and the result comes back as COMPLIANCE_REQUEST.
            if(!mDeviceComplianceChecker.compliant){
                Intent intent = new Intent(getActivity(), DeviceComplianceActivity.class);
                intent.putExtra("09f7u fgk", mDeviceComplianceChecker);
                startActivityForResult(intent, COMPLIANCE_REQUEST);
            }
        } else {
            return super.handleMessage(msg);
        }
        return true;
    }

    @Override
    public void onClick(View view) {
        // Each row maps to its own message code and, like the switches, goes through the security
        // check first.
        if(view.getId() == timeLimitButtonView.getId()) {
            requestSecurityCheck(TIME_LIMIT_SETTINGS);
        } else if (view.getId() == webCategoriesItem.getId()) {
            requestSecurityCheck(WEBFILTER_CATEGORY_SETTINGS);
        } else if (view.getId() == appListItem.getId()) {
            requestSecurityCheck(APP_CONTROL_SETTINGS);
        } else if (view.getId() == securityCodeItem.getId()) {
            requestSecurityCheck(CHANGE_SECURITY_CODE);
        } else if (view.getId() == accessibilityItem.getId()) {
            requestSecurityCheck(SHOW_ACCESSIBILITY_DIALOG);
        }
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if(view.getId() == securityCodeEdit.getId()) {
            // Only gaining focus matters; losing focus changes nothing here.
            if (hasFocus) {
                requestSecurityCheck(AUTHENTICATION_SUCCESSFUL);
            }
        }
    }

    /**
     * Single entry point for protected actions: if the user is authenticated the message is posted
     * at once, otherwise the base class is asked for the security code with that message code.
     */
    private void requestSecurityCheck(int message) {
	    boolean isAuthenticated = SecurityCodeCache.getInstance().authenticated;

	    // Hides the keyboard in case of click actions that requires security code.
	    if (message != AUTHENTICATION_SUCCESSFUL || !isAuthenticated) {
            // Focus stays only when an authenticated user focuses the code field
            // (AUTHENTICATION_SUCCESSFUL); every other case clears it, which also hides the
            // keyboard.
            securityCodeEdit.clearFocus();
	    }

        if(isAuthenticated) {
            handler.sendEmptyMessage(message);
        } else if(message == CHECK_COMPLIANCE) {
            super.requestSecurityCode(CHECK_COMPLIANCE, true, null);
        } else {
            super.requestSecurityCode(message, true, null);
        }
    }

    @Override
    protected final ClickableSpan createLinkSpan() {
        return new ClickableSpan() {
            @Override
            public void onClick(View view) {
                // The link opens quick-tip page 4.
                UiHelper.openQuickTips(getActivity(), 4, null);
            }
        };
    }

    @Override
    public final Loader<List<IconCheckBoxListAdapter.AppControlListItem>> createAppListLoader() {
        return new ApplicationListAsyncTaskLoader(getActivity());
    }

    @Override // Implementation of BaseFeatureView.onListLoaded
    public final void onListLoaded(Object result) {
        // A null result leaves appListSize null, so the app-control count keeps showing 0.
        List<IconCheckBoxListAdapter.AppControlListItem> list = (List<IconCheckBoxListAdapter.AppControlListItem>) result;
        if(list != null) {
            appListSize = list.size();
            handler.sendEmptyMessage(REFRESH_SWITCH_STATE);
        }
    }

    @Override
    public final void onDialogResult(String tag, int resultCode, Bundle data) {
        // Only the accessibility dialog's positive button is handled here; every other tag goes to
        // the base class.
        if("dialog_he89f,an-safdj".equals(tag)) {
            if(DialogInterface.BUTTON_POSITIVE == resultCode) {
                handler.sendEmptyMessage(SHOW_ACCESSIBILITY_SETTINGS);
            }
        } else {
            super.onDialogResult(tag, resultCode, data);
        }
    }

    /**
     * handleMessage dispatches on these codes, so each value must be distinct; any code not listed
     * falls through to the base class.
     */
    private static final int RESET_FOCUS = 2;
    private static final int KEYBOARD_HIDDEN = 4;
    private static final int ENABLE_PARENTAL_CONTROL = 194;
    private static final int DISABLE_PARENTAL_CONTROL = 195;
    private static final int REFRESH_SWITCH_STATE = 196;
    private static final int TIME_LIMIT_SETTINGS = 197;
    private static final int TIME_LIMIT_ENABLE_CHECK = 198;
    private static final int WEBFILTER_CATEGORY_SETTINGS = 199;
    private static final int APP_CONTROL_SETTINGS = 200;
    private static final int CHANGE_SECURITY_CODE = 201;
	private static final int AUTHENTICATION_SUCCESSFUL = 202;
    private static final int CHECK_COMPLIANCE = 203;
    private static final int SHOW_ACCESSIBILITY_SETTINGS = 204;
    private static final int SHOW_ACCESSIBILITY_DIALOG = 205;
    private static final int ENABLE_PARENTAL_CONTROL_CHECK = 206; // Device compliance check run after parental control is enabled

    /**
     * Request codes checked in onActivityResult; they must differ from each other so each result
     * reaches the right branch.
     */
    private static final int COMPLIANCE_REQUEST = 191;
    private static final int TIME_LIMIT_REQUEST = 192;
    private static final int SETUP_WIZARD_REQUEST = 193;

    /**
     * Refreshes the screen when the PARENTAL_CONTROL_ENABLED key changes and ignores other keys.
     * It posts to the handler instead of redrawing directly, and the cast relies on each callback
     * result being a ParentalControlKey.
     */
    class ParentalControlSettingsChangedListener implements MessageCallback {
        private ParentalControlFragment parentFragment;

        private ParentalControlSettingsChangedListener() {
            this.parentFragment = ParentalControlFragment.this;
        }

        @Override
        public final void onSettingChanged(Object result) {
            final ParentalControlSettings.ParentalControlKey key = (ParentalControlSettings.ParentalControlKey) result;
            if(key == ParentalControlSettings.ParentalControlKey.PARENTAL_CONTROL_ENABLED) {
                parentFragment.handler.sendEmptyMessage(REFRESH_SWITCH_STATE);
            }
        }
    }
}
