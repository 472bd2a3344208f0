/*
 * Shows the finder feature screen, with switches for the locate, alarm and lock commands held by
 * AntiTheftManager. refreshFeatureState shows either a reduced child-profile view or the switches,
 * set from the enabled and supported commands. A switch change only posts a message to the
 * inherited handler, and handleMessage then acts. Turning a command on may first show a
 * location-services or device-administrator dialog, or start a setup activity. Turning one off
 * goes through confirmCommandChange, which asks for the security code when parental control is
 * active. Dialog and activity results end by posting REFRESH_VIEW_STATE, so the switches are
 * redrawn from the stored state. The fragment listens for command changes only between onResume
 * and onPause.
 */
package com.telteno.ms.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.engine.SecurityCodeCache;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.ui.dialogs.BaseDialog;
import com.telteno.ms.ui.dialogs.EnableDeviceAdministratorDialog;
import com.telteno.ms.ui.dialogs.EnableLocationServicesDialog;
import com.telteno.ms.ui.safelogin.SafeLoginActivity;

import java.util.AbstractCollection;
import java.util.EnumSet;

import app.scan.ActivationState;
import app.scan.DeviceAdminHelper;
import app.scan.ProtectionFeature;
import app.scan.AntiTheftSettings;
import app.scan.AntiTheftManager;
import app.scan.MessageCallback;
import app.scan.UpdateScheduler;

/**
 * Implements the switch, dialog-result, command-change and click callbacks itself, so every event
 * arrives on this one instance.
 */
public class FinderFragment extends BaseFeatureView implements
	FsmsSimpleSwitchItem.OnCheckedChangeListener, BaseDialog.DialogResultListener,
	MessageCallback, View.OnClickListener {
	
	private TextView headerText;
	private ImageView iconView;
	private TextView titleText;
	private TextView descriptionText;
	private Button loginButton;
	private TextView switchLabelA;
    private TextView switchLabelB;
	private TextView lockLabel;
	private TextView extraInfoText;
	private FsmsSimpleSwitchItem locateSwitch;
	private FsmsSimpleSwitchItem alarmSwitch;
	private FsmsSimpleSwitchItem lockSwitch;
	private FsmsBasicSettingItem settingItem;
	
	@Override
	protected final String getLogTag() {
		return "FinderFragment";
	}

	@Override
	public final String getTrackingName() {
		return "finder";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View linearLayout = inflater.inflate(2131427521,
				container, false);
		UiHelper.checkTag(linearLayout);
        return linearLayout;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		titleText = (TextView) view.findViewById(2131231061);
		iconView = (ImageView) view.findViewById(2131231058);
		iconView.setImageResource(2131165486);
		
		// The same string is inserted into the description here and into the header text in
		// refreshFeatureState.
		String childName = getString(2131755631);
		
		headerText = (TextView) view.findViewById(2131231069);
		descriptionText = (TextView) view.findViewById(2131231070);
		descriptionText.setText(getString(2131755344, childName,
										  getString(2131755328)));
		loginButton = (Button) view.findViewById(2131231068);
		loginButton.setOnClickListener(this);
		
		locateSwitch = (FsmsSimpleSwitchItem) view.findViewById(2131231071);
		alarmSwitch = (FsmsSimpleSwitchItem) view.findViewById(2131231066);
		lockSwitch = (FsmsSimpleSwitchItem) view.findViewById(2131231073);
		settingItem = (FsmsBasicSettingItem) view.findViewById(2131231081);
		
		locateSwitch.setOnCheckedChangedListener(this);
		alarmSwitch.setOnCheckedChangedListener(this);
		lockSwitch.setOnCheckedChangedListener(this);
		
		switchLabelA = (TextView) view.findViewById(2131231072);
        switchLabelB = (TextView) view.findViewById(2131231067);
		lockLabel = (TextView) view.findViewById(2131231074);
		extraInfoText = (TextView) view.findViewById(2131231082);
		
		// Results are not used; only the lookups are made
		getContext();
		getContext();
		
		titleText.setText(getString(2131755328));
		// Hides a view from the shared layout that this screen does not use.
		view.findViewById(2131231059).setVisibility(View.GONE);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The switches are set from the stored state before the command listener is registered.
		refreshFeatureState();
		
		AntiTheftManager.getInstance().getCommands().addListener(this);
	}
	
	@Override
	public void onPause() {
		// The listener is removed before super.onPause so no setting change reaches a paused
		// fragment.
		AntiTheftManager.getInstance().getCommands().removeListener(this);
		super.onPause();
	}
	
	private void refreshFeatureState() {
		String childName = getString(2131755631);
		// Signed in to a child profile
		if (ApplicationSettings.getInstance().getBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING)
				&& ApplicationSettings.getInstance().getBoolean(ApplicationSettings.Key.IS_SAFE_USER_PROFILE_TYPE_CHILD)) {
			// The child view hides every control and only shows the icon and an activated title in
			// black.
			headerText.setText(getString(2131755345,
										 childName));
			titleText.setActivated(true);
			iconView.setVisibility(View.VISIBLE);
			descriptionText.setVisibility(View.GONE);
			loginButton.setVisibility(View.GONE);
			locateSwitch.setVisibility(View.GONE);
			switchLabelA.setVisibility(View.GONE);
			alarmSwitch.setVisibility(View.GONE);
            switchLabelB.setVisibility(View.GONE);
			lockSwitch.setVisibility(View.GONE);
			lockLabel.setVisibility(View.GONE);
			settingItem.setVisibility(View.GONE);
			extraInfoText.setVisibility(View.GONE);
			FeatureViewTitleTextSizeSetter.fitFeatureTitle(titleText);
			getContext();
			titleText.setTextColor(Color.BLACK);
	    } else {
	    	// With the feature inactive the controls stay visible but disabled. This branch only
	    	// hides the description and login button when the feature is active and does not show
	    	// them again.
	    	boolean hasFeature = ProtectionFeature.FINDER.isActive(getActivity());
			headerText.setText(getString(2131755343,
										 childName));
	    	titleText.setActivated(hasFeature);
			iconView.setVisibility(View.GONE);
			if (hasFeature) {
				descriptionText.setVisibility(View.GONE);
				loginButton.setVisibility(View.GONE);
			}
			locateSwitch.setEnabled(hasFeature);
			switchLabelA.setEnabled(hasFeature);
			alarmSwitch.setEnabled(hasFeature);
            switchLabelB.setEnabled(hasFeature);
			lockSwitch.setEnabled(hasFeature);
			lockLabel.setEnabled(hasFeature);
			settingItem.setEnabled(hasFeature);
			extraInfoText.setEnabled(hasFeature);
			
			
			AntiTheftManager finder = AntiTheftManager.getInstance();
			AbstractCollection enabledCommands = finder.getCommands().getEnabledCommands();
			// Locate shows as on only when the command is enabled, supported and the location
			// permission was not skipped. onCheckedChanged uses the same expressions, so if
			// setChecked reports back through the listener, the values match and no message is
			// posted.
			locateSwitch.setChecked(enabledCommands.contains(AntiTheftSettings.Command.COMMAND_LOCATE) &&
									finder.isCommandSupported(AntiTheftSettings.Command.COMMAND_LOCATE)
									&& !ApplicationSettings.getInstance().getBoolean(ApplicationSettings.Key.LOCATION_PERMISSION_SKIPPED));
			// Alarm and lock need only enabled and supported.
			alarmSwitch.setChecked(enabledCommands.contains(AntiTheftSettings.Command.COMMAND_ALARM) &&
								   finder.isCommandSupported(AntiTheftSettings.Command.COMMAND_ALARM));
			lockSwitch.setChecked(enabledCommands.contains(AntiTheftSettings.Command.COMMAND_LOCK) &&
								  finder.isCommandSupported(AntiTheftSettings.Command.COMMAND_LOCK));
			FeatureViewTitleTextSizeSetter.fitFeatureTitle(titleText);
			fitStatusTitle(headerText);
		}
	}
	
	@Override
	public void onClick(View view) {
		// Starts the sign-in activity from the application context.
		if (view.getId() == loginButton.getId()) {
			Intent login = new Intent(MobileSecurityApplication.getAppContext(),
					SafeLoginActivity.class);
			getActivity().startActivity(login);
		}
	}
	
	@Override
	public final void onCheckedChanged(FsmsSimpleSwitchItem checkableItem, boolean checked) {
		// Compares the new switch position with the stored state and posts a confirm message only
		// when they differ. The message is handled later in handleMessage, not here.
		int id = checkableItem.getId();
		AntiTheftManager finder = AntiTheftManager.getInstance();
		AbstractCollection enabledCommands = finder.getCommands().getEnabledCommands();
		
		Message msg = null;
		
		if (id == locateSwitch.getId()) {
			boolean enabled = enabledCommands.contains(AntiTheftSettings.Command.COMMAND_LOCATE) && 
							  finder.isCommandSupported(AntiTheftSettings.Command.COMMAND_LOCATE)
							  && !ApplicationSettings.getInstance().getBoolean(ApplicationSettings.Key.LOCATION_PERMISSION_SKIPPED);
			if (enabled != checked) {
				msg = Message.obtain(handler, CONFIRM_CHANGE_LOCATE_COMMAND_ENABLED);
			}
		} else if (id == alarmSwitch.getId()) {
			boolean enabled = enabledCommands.contains(AntiTheftSettings.Command.COMMAND_ALARM) && 
				  			  finder.isCommandSupported(AntiTheftSettings.Command.COMMAND_ALARM);
			if (enabled != checked) {
				msg = Message.obtain(handler, CONFIRM_CHANGE_ALARM_COMMAND_ENABLED);
			}
		} else if (id == lockSwitch.getId()) {
			boolean enabled = enabledCommands.contains(AntiTheftSettings.Command.COMMAND_LOCK) && 
			  			  	  finder.isCommandSupported(AntiTheftSettings.Command.COMMAND_LOCK);
			if (enabled != checked) {
				msg = Message.obtain(handler, CONFIRM_CHANGE_LOCK_COMMAND_ENABLED);
			}
		}
		
		// No message when the switch was set to what is already stored or the id matched no
		// switch.
		if (msg != null)
            handler.sendMessage(msg);
	}

	@Override
	public void onSettingChanged(Object arg) {
		AntiTheftSettings.SettingKey change = (AntiTheftSettings.SettingKey) arg;
		// Only a change to the user-enabled commands schedules an update, after 15000 ms, that is
		// 15 seconds.
		if (change == AntiTheftSettings.SettingKey.USER_ENABLED_COMMANDS) {
			UpdateScheduler.getInstance().schedule(15000L);
		}
	}
	
	/**
	 * Request codes for startActivityForResult, then handler message codes (70 to 77) and dialog
	 * tags. Cases 2 and 4 in handleMessage are message codes, separate from the request codes of
	 * the same value.
	 */
	private static final int REQUEST_CODE_OPEN_LOCATION_SERVICE_SETTINGS = 2;
	private static final int REQUEST_CODE_SET_ADMIN_MODE = 3;
	private static final int REQUEST_CODE_ANTI_THEFT_SETUP = 4;
	private static final int REQUEST_CODE_ENABLE_NETWORK_LOCATE = 0xBE47;
	private static final int REFRESH_VIEW_STATE = 73;
	private static final int CONFIRM_CHANGE_LOCATE_COMMAND_ENABLED = 70;
	private static final int CONFIRM_CHANGE_ALARM_COMMAND_ENABLED = 71;
	private static final int CONFIRM_CHANGE_LOCK_COMMAND_ENABLED = 72;
	private static final int DIALOG_RESULT_CONFIRM_CHANGE_LOCATE_COMMAND_ENABLED = 74;
	private static final int DIALOG_RESULT_CONFIRM_CHANGE_ALARM_COMMAND_ENABLED = 75;
	private static final int DIALOG_RESULT_CONFIRM_CHANGE_LOCK_COMMAND_ENABLED = 76;
	private static final int DIALOG_RESULT_SECURITY_CODE_CONFIRMED = 77;
	private static final String DIALOG_TAG_ENABLE_LOCATION_SERVICES = "enable.location.services";
	private static final String DIALOG_TAG_ENABLE_DEVICE_ADMINISTRATOR = "enable.device.administrator";
	private static final String TAG_CONFIRM_CHANGE = "settings change";
	
	@Override
	public boolean handleMessage(Message msg) {
		// Any code not listed here is passed to the superclass, which decides whether it was
		// handled.
		boolean handled = true;
		final int what = msg.what;
		AntiTheftManager finder = AntiTheftManager.getInstance();
		
		switch (msg.what) {
			case REFRESH_VIEW_STATE: {
				refreshFeatureState();
				break;
			}
			
			case 2: {
				refreshFeatureState();
				Toast.makeText(getActivity(), 2131755559,
						Toast.LENGTH_SHORT).show();
				break;
			}
			
			case 4: {
				refreshFeatureState();
				break;
			}
			
			case CONFIRM_CHANGE_LOCATE_COMMAND_ENABLED: {
				// Switched on: the skipped flag is cleared first because the locate switch state
				// requires it to be false. Locating goes on at once only when
				// requestStartupPermissions returns false.
				if (locateSwitch.isChecked()) {
					ApplicationSettings settings = ApplicationSettings.getInstance();
					settings.put(ApplicationSettings.Key.LOCATION_PERMISSION_SKIPPED,
							settings.serializer.serialize(Boolean.FALSE, boolean.class));
					
					if (!UiHelper.requestStartupPermissions(getActivity())) {
						requestLocationAndLocate();
					}
				} else {
					// Switched off: the command is disabled only after the security-code step, in
					// the matching DIALOG_RESULT_ case.
					confirmCommandChange(DIALOG_RESULT_CONFIRM_CHANGE_LOCATE_COMMAND_ENABLED);
				}
				break;
			}
			
			case CONFIRM_CHANGE_ALARM_COMMAND_ENABLED: {
				if (alarmSwitch.isChecked()) {
					// If alarm is unsupported nothing is enabled here, and the switch keeps its
					// position until the next refresh.
					if (finder.isCommandSupported(AntiTheftSettings.Command.COMMAND_ALARM)) {
						EnumSet<AntiTheftSettings.Command> command = EnumSet.of(AntiTheftSettings.Command.COMMAND_ALARM);
						AntiTheftManager.getInstance().getCommands().setCommandEnabled(command, true);
					}
				} else {
					confirmCommandChange(DIALOG_RESULT_CONFIRM_CHANGE_ALARM_COMMAND_ENABLED);
				}

				break;
			}
			
			case CONFIRM_CHANGE_LOCK_COMMAND_ENABLED: {
				if (lockSwitch.isChecked()) {
					if (finder.isCommandSupported(AntiTheftSettings.Command.COMMAND_LOCK)) {
						// Lock and wipe are always enabled together, and are disabled together
						// below.
						EnumSet<AntiTheftSettings.Command> command = EnumSet.of(AntiTheftSettings.Command.COMMAND_LOCK, AntiTheftSettings.Command.COMMAND_WIPE);
						AntiTheftManager.getInstance().getCommands().setCommandEnabled(command, true);
					} else {
						ActivationState.loadState();
						// The activation address is fixed, so the setup wizard is always used
						boolean adminRequired = "https://activation-na.example/activate/v2/".isEmpty();
						
						if (adminRequired) {
							EnableDeviceAdministratorDialog adminDialog = new EnableDeviceAdministratorDialog();
							adminDialog.setShowsDialog(true);
							adminDialog.show2(getChildFragmentManager(), DIALOG_TAG_ENABLE_DEVICE_ADMINISTRATOR);
						} else {
							Intent intent = new Intent(getActivity(), AntiTheftSettingUpActivity.class);
							intent.putExtra("wizard.extra_type", 2);
							startActivityForResult(intent, REQUEST_CODE_ANTI_THEFT_SETUP);
						}
					}
				} else {
					confirmCommandChange(DIALOG_RESULT_CONFIRM_CHANGE_LOCK_COMMAND_ENABLED);
				}
				break;
			}
			// After the code is confirmed, the cache is marked authenticated while parental
			// control is active, so later changes skip the code prompt in confirmCommandChange.
			case DIALOG_RESULT_CONFIRM_CHANGE_LOCATE_COMMAND_ENABLED: {
				if(ProtectionFeature.PARENTAL_CONTROL.isActive(getActivity()))
					SecurityCodeCache.getInstance().authenticated = true;
				EnumSet<AntiTheftSettings.Command> command = EnumSet.of(AntiTheftSettings.Command.COMMAND_LOCATE);
				AntiTheftManager.getInstance().getCommands().setCommandEnabled(command, false);
				break;
			}
			
			case DIALOG_RESULT_CONFIRM_CHANGE_ALARM_COMMAND_ENABLED: {
				if(ProtectionFeature.PARENTAL_CONTROL.isActive(getActivity()))
					SecurityCodeCache.getInstance().authenticated = true;
				EnumSet<AntiTheftSettings.Command> command = EnumSet.of(AntiTheftSettings.Command.COMMAND_ALARM);
				AntiTheftManager.getInstance().getCommands().setCommandEnabled(command, false);
				break;
			}
			
			case DIALOG_RESULT_CONFIRM_CHANGE_LOCK_COMMAND_ENABLED: {
				if(ProtectionFeature.PARENTAL_CONTROL.isActive(getActivity()))
					SecurityCodeCache.getInstance().authenticated = true;
				EnumSet<AntiTheftSettings.Command> command = EnumSet.of(AntiTheftSettings.Command.COMMAND_LOCK, AntiTheftSettings.Command.COMMAND_WIPE);
				AntiTheftManager.getInstance().getCommands().setCommandEnabled(command, false);
				break;
			}
			
			case DIALOG_RESULT_SECURITY_CODE_CONFIRMED: {
				if(ProtectionFeature.PARENTAL_CONTROL.isActive(getActivity()))
					SecurityCodeCache.getInstance().authenticated = true;
				break;
			}
			
			default: {
				handled = super.handleMessage(msg);
			}
		}
		return handled;
	}
	
	@Override
	protected final ClickableSpan createLinkSpan() {
		return new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				UiHelper.openQuickTips(getActivity(), 7, null);
			}
		};
	}

	@Override
	public final void onDialogResult(String tag, int dialogResult, Bundle arguments) {
        // A positive answer opens the system location settings; the result returns to
        // onActivityResult. Any other answer refreshes, which puts the switch back to the stored
        // state.
        if (DIALOG_TAG_ENABLE_LOCATION_SERVICES.equals(tag)) {
        	if (dialogResult == DialogInterface.BUTTON_POSITIVE) {
                startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                        REQUEST_CODE_OPEN_LOCATION_SERVICE_SETTINGS);
            } else {
                handler.sendEmptyMessage(REFRESH_VIEW_STATE);
            }
        } else if (DIALOG_TAG_ENABLE_DEVICE_ADMINISTRATOR.equals(tag)) {
        	// A positive answer builds the add-admin request with a message formatted from two
        	// strings, and handles the result under REQUEST_CODE_SET_ADMIN_MODE.
        	if (dialogResult == DialogInterface.BUTTON_POSITIVE) {
        		String featureName = getString(2131755328);
                String vendorName = getString(2131755113);
                String message = getString(2131755366, vendorName, featureName);
                
        		Intent intent = DeviceAdminHelper.getInstance().buildAddAdminIntent(message, true, getActivity());
        		startActivityForResult(intent, REQUEST_CODE_SET_ADMIN_MODE);
        	} else {
                handler.sendEmptyMessage(REFRESH_VIEW_STATE);
            }
        } else {
			// Tags not shown by this fragment go to the superclass.
			super.onDialogResult(tag, dialogResult, arguments);
		}
	}
	
	/**
	 * If locate is not supported, asks to turn on location services instead of enabling the
	 * command.
	 */
	private void requestLocationAndLocate() {
		AntiTheftManager finder = AntiTheftManager.getInstance();

        if (!finder.isCommandSupported(AntiTheftSettings.Command.COMMAND_LOCATE)) {
        	EnableLocationServicesDialog locateDialog = new EnableLocationServicesDialog();
        	locateDialog.setShowsDialog(true);
        	locateDialog.show2(getChildFragmentManager(), DIALOG_TAG_ENABLE_LOCATION_SERVICES);
        } else {
        	EnumSet<AntiTheftSettings.Command> commands = EnumSet.of(AntiTheftSettings.Command.COMMAND_LOCATE);
      		AntiTheftManager.getInstance().getCommands().setCommandEnabled(commands, true);
        }
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Registers the listener again before the cases below enable commands.
		AntiTheftManager.getInstance().getCommands().addListener(this);
		switch (requestCode) {
			case REQUEST_CODE_OPEN_LOCATION_SERVICE_SETTINGS: {
				// Locate is enabled only if the user turned location services on in settings; the
				// refresh runs either way.
				boolean enabled = AntiTheftManager.getInstance().isCommandSupported(AntiTheftSettings.Command.COMMAND_LOCATE);
				if (enabled) {
		        	EnumSet<AntiTheftSettings.Command> commands = EnumSet.of(AntiTheftSettings.Command.COMMAND_LOCATE);
		      		AntiTheftManager.getInstance().getCommands().setCommandEnabled(commands, true);
				}
				
				handler.sendEmptyMessage(REFRESH_VIEW_STATE);
				break;
			}
			
			case REQUEST_CODE_ENABLE_NETWORK_LOCATE: {
				if (resultCode == Activity.RESULT_OK) {
					requestLocationAndLocate();
				}
				
				handler.sendEmptyMessage(REFRESH_VIEW_STATE);
				break;
			}
			
			case REQUEST_CODE_SET_ADMIN_MODE:
				//Intentionally omits a break here to get same functionality 
			case REQUEST_CODE_ANTI_THEFT_SETUP: {
				// Device-admin and setup results both enable lock with wipe once lock is
				// supported; otherwise the refresh turns the switch back off.
				boolean enabled = AntiTheftManager.getInstance().isCommandSupported(AntiTheftSettings.Command.COMMAND_LOCK);
				if (enabled) {
		        	EnumSet<AntiTheftSettings.Command> commands = EnumSet.of(AntiTheftSettings.Command.COMMAND_LOCK, AntiTheftSettings.Command.COMMAND_WIPE);
		      		AntiTheftManager.getInstance().getCommands().setCommandEnabled(commands, true);
				}
				
				handler.sendEmptyMessage(REFRESH_VIEW_STATE);
				break;
			}
 		}
	}
	
	/**
	 * Prompts for the security code only when parental control is active and the cache is not yet
	 * authenticated. callbackCode is one of the DIALOG_RESULT_ codes that handleMessage acts on.
	 */
	private void confirmCommandChange(int callbackCode) {
		boolean codeVerified = SecurityCodeCache.getInstance().authenticated;
		
		super.requestSecurityCode(callbackCode,
				ProtectionFeature.PARENTAL_CONTROL.isActive(getActivity()) && !codeVerified,
				TAG_CONFIRM_CHANGE);
	}
}
