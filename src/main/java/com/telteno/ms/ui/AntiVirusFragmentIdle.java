/*
 * Idle antivirus screen: shows whether protection is on, the infection status and when the last
 * full scan ran, and routes button taps to settings, scanning, the infection list or turning the
 * feature on. Between onFeatureStart and onPause it listens for setting changes, and changes to
 * four keys post refreshMessage. handleMessage then rebuilds the screen through updateViewState,
 * which calls updateInfectionStatus only while the feature is active and calls updateLastScanText
 * in both cases. The scan and the guarded settings actions also go through handleMessage, which
 * acts only while the scan state handler reports this class as its fragment class.
 */
package com.telteno.ms.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.telteno.ms.R;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.ApplicationSettings.Key;

import java.text.DateFormat;
import java.util.Date;

import app.scan.DeviceIdProvider2;
import app.scan.ProtectionFeature;
import app.scan.MessageCallback;
import app.scan.ProtectionManager;
import app.scan.SettingsBase;
import app.scan.TimeSpan;

public class AntiVirusFragmentIdle extends AntiVirusBaseFragmentInfections implements View.OnClickListener,
        MessageCallback, Handler.Callback
{
    /**
     * Set in onAttach and used by the quick tips link span, which may run its click after
     * creation.
     */
    private Activity hostActivity;

    // Views
    private Button settingsButton;
    private Button infectionListButton;
    private Button scanButton;
    private FsmsButton antivirusToggleButton;
    private ImageView statusIcon;
    private TextView statusText;
    private TextView descriptionText;
    private TextView detailText;
    private TextView titleView;

    // Message Types
    private final int settingsMessage = 20;
    private final int scanMessage = 40;
    private final int refreshMessage = 50;

    private final String logTag = "AntiVirusFragmentIdle";

	@Override
    public final void onSettingChanged(Object key)
    {
		// Only these four keys trigger a refresh, and the refresh is posted rather than run here,
		// so the rebuild goes through handleMessage and its active-fragment check; a key that is
		// not a Key throws on the cast.
		switch ((Key) key)
		{
			case VIRUS_SCAN_UPON_STORAGE_MOUNTED:
			case LAST_ANTIVIRUS_DATABASE_UPDATE_DATE:
			case LAST_FULL_SCAN_DATE:
			case INFECTION_STATUS:
			{
				handler.sendEmptyMessage(refreshMessage);
				break;
			}
		}
    }

	@Override
	protected final String getLogTag()
	{
        return "AntiVirusFragmentIdle";
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(2131427361, container, false);

        UiHelper.checkTag(view);

        settingsButton = (Button) view.findViewById(R.id.fragmentAntiVirusIdleSettingsBto);
        infectionListButton =(Button) view.findViewById(R.id.fragmentAntiVirusIdleInfectionListBto);
        scanButton = (Button) view.findViewById(R.id.fragmentAntiVirusIdleScanBto);
        antivirusToggleButton = (FsmsButton) view.findViewById(R.id.fragmentAntiVirusIdleTwoStateBto);
        statusText = (TextView) view.findViewById(R.id.download_status);
        descriptionText = (TextView) view.findViewById(R.id.fragmentAntiVirusIdleDescription);
        detailText = (TextView) view.findViewById(R.id.detail);
        titleView = (TextView) view.findViewById(R.id.fragmentAntiVirusTitle);
        titleView.setText("Antivirus");
        statusIcon = (ImageView) view.findViewById(R.id.fragmentAntiVirusImage);

        // All four buttons share this fragment's onClick, which chooses the action by view id.
        settingsButton.setOnClickListener(this);
        scanButton.setOnClickListener(this);
        antivirusToggleButton.setOnClickListener(this);
        infectionListButton.setOnClickListener(this);

        return view;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        hostActivity = activity;
    }

    @Override
    public void onFeatureStart()
    {
        super.onFeatureStart();
		// The listener is added on every feature start and removed in onPause, so setting changes
		// refresh the screen only between those two calls.
		ApplicationSettings.getInstance().addListener(this);
        updateViewState();
    }

    /**
     * Sets icon, title colour and description first from the data usage permission, then
     * overwrites the icon and colour when the stored infection flag is set, and the description
     * only if data usage is allowed. The status text and the infection list button come from the
     * flag and the infected plus suspicious counts.
     */
    private void updateInfectionStatus()
    {
		ApplicationSettings settings = ApplicationSettings.getInstance();

		boolean dataUsageAllowed = isDataUsageAllowed();
		if (dataUsageAllowed)
		{
			statusIcon.setImageResource(2131165564);
			titleView.setTextColor(0xFF00BE5F);

			descriptionText.setText(getString(2131755335));
			descriptionText.setCompoundDrawablesWithIntrinsicBounds(2131165565, 0, 0, 0);
		}
		else
		{
			statusIcon.setImageResource(2131165569);
			titleView.setTextColor(0xFFFFAB00);

			descriptionText.setText(getString(2131755082));
			descriptionText.setCompoundDrawablesWithIntrinsicBounds(2131165567, 0, 0, 0);

			// updateViewState enabled the button just before this call; it stays disabled until
			// onDialogResult or a later refresh finds data usage allowed.
			settingsButton.setEnabled(false);
		}

		boolean infected = settings.getBoolean(Key.INFECTION_STATUS);
		if (infected)
		{
			ProtectionManager protectionManager = ProtectionManager.getInstance();
			// The button label shows infected plus suspicious counts, e.g. 2 infected and 1
			// suspicious give 3.
			int noOfInfections = protectionManager.policyManager.infectedCount + protectionManager.policyManager.suspiciousCount;

			ProtectionManager pm = ProtectionManager.getInstance();
			// With the flag set but both counts at 0, the list button is hidden and the same
			// status text as the never-scanned case is shown.
			boolean hasInfections = (pm.policyManager.infectedCount + pm.policyManager.suspiciousCount) > 0;
			if (hasInfections)
			{
				infectionListButton.setText(getString(2131755426, noOfInfections));
				infectionListButton.setVisibility(View.VISIBLE);
				statusText.setText(2131755081);
			}
			else
			{
				infectionListButton.setVisibility(View.GONE);
				statusText.setText(2131755378);
			}

			statusIcon.setImageResource(2131165569);
			titleView.setTextColor(0xFFFFAB00);

			// When data usage is not allowed, the description set above stays, so the data usage
			// notice is not overwritten by the infection text.
			if (dataUsageAllowed)
			{
				descriptionText.setText(2131755080);
				descriptionText.setCompoundDrawablesWithIntrinsicBounds(2131165567, 0, 0, 0);
			}
		}
		else
		{
			infectionListButton.setVisibility(View.GONE);

			Date lastScanDate = settings.getDate(Key.LAST_FULL_SCAN_DATE);

			// The screen shows the never-scanned text only when no real date is stored (null or
			// EPOCH_DATE) and SCAN_STARTED is false; a started scan counts as a scan.
			if ((lastScanDate == null || ApplicationSettings.EPOCH_DATE.equals(lastScanDate))
					&& !settings.getBoolean(Key.SCAN_STARTED))
			{
				statusText.setText(2131755378);
			}
			else
			{
				statusText.setText(2131755517);
			}
		}
    }

    @Override
    public void onPause()
    {
		ApplicationSettings.getInstance().removeListener(this);

        super.onPause();
    }

    private void updateLastScanText()
    {
        ApplicationSettings settings = ApplicationSettings.getInstance();
        Resources resources = getActivity().getResources();
        ProtectionFeature featureFlag = ProtectionFeature.ANTI_VIRUS;

        // When the antivirus feature is inactive, the detail line is hidden and none of the date
        // logic runs.
        if (featureFlag.isActive(getActivity().getApplicationContext()))
        {
            boolean scanStarted = false;
            scanStarted = settings.getBoolean(Key.SCAN_STARTED);
            // This default icon is kept for a started scan and for a last scan between 8 and 30
            // days old.
            int icon = 2131165567;
            if (scanStarted == true)
            {
                detailText.setText(resources.getString(2131755649));
            }
            else
            {
                Date lastScanDate = settings.getDate(Key.LAST_FULL_SCAN_DATE);
                if (lastScanDate == null || ApplicationSettings.EPOCH_DATE.equals(lastScanDate))
                {
                    detailText.setText(resources.getString(2131755087));
                    icon = 2131165566;
                }
                else
                {
                    DateFormat dateFormat = DateFormat.getDateInstance();
                    String lastScanDateString = dateFormat.format(lastScanDate);

                    detailText.setText(resources.getString(2131755086, lastScanDateString));

                    Date now = new Date(System.currentTimeMillis());

                    // A last scan date later than now makes diff negative, so numberOfDays is 0 or
                    // less and the 7-day branch applies.
                    long diff = now.getTime() - lastScanDate.getTime();
                    TimeSpan days = new TimeSpan(diff);

                    // milliseconds per day
                    long numberOfDays = days.milliseconds / 86400000L;

                    // Integer division truncates: 864,000,000 ms gives 10 days and keeps the
                    // default icon, while 7.9 days count as 7 and take the 7-day branch; 31 days
                    // or more select the same icon as never scanned.
                    if (numberOfDays > 30)
                    {
                            icon = 2131165566;
                    } 
                    else if (numberOfDays <= 7)
                    {
                            icon = 2131165565;
                    }
                }
            }
            detailText.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
            detailText.setVisibility(View.VISIBLE);
        }
        else
        {
            detailText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view)
    {
        // When the helper reports the tapped view's setting as disabled, it shows its toast and
        // the tap ends here before any button action.
        if (UiHelper.toastIfSettingDisabled(getActivity(), view))
        {
            //ignore action.
            return;
        }
    	
        switch (view.getId())
        {
            case R.id.fragmentAntiVirusIdleSettingsBto:
            {
                // The settings button opens antivirus settings, behind a secure code when parental
                // control is active. It stays disabled until a dialog result or the next
                // refresh enables it again.
                settingsButton.setEnabled(false);

                if (ProtectionFeature.PARENTAL_CONTROL.isActive(getActivity()))
                {
                    super.requestSecurityCode(settingsMessage, true, null);
                }
                else
                {
                    Intent antivirusSettingsIntent = new Intent(getActivity(), AntiVirusSettingsActivity.class);
                    antivirusSettingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    launchIntent(antivirusSettingsIntent);
                }
                break;
            }
            case R.id.fragmentAntiVirusIdleScanBto:
            {
                // The scan button posts the scan message; it is disabled so repeated taps
                // cannot queue more than one.
                scanButton.setEnabled(false);
                handler.sendEmptyMessage(scanMessage);
                break;
            }
            case R.id.fragmentAntiVirusIdleTwoStateBto:
            {
                // The feature is identified by its enum ordinal, so the id sent depends on the
                // declaration order of ProtectionFeature.
                ProtectionManager pm = ProtectionManager.getInstance();
                int antivirusFeatureId = ProtectionFeature.ANTI_VIRUS.ordinal();
                pm.sendFeatureMessage(antivirusFeatureId, true);

                break;
            }
            case R.id.fragmentAntiVirusIdleInfectionListBto:
            {
                Intent antivirusInfectionListIntent = new Intent(getActivity(), AntiVirusInfectionListActivity.class);
                // With these flags, an infection list activity already in the task is brought
                // forward instead of a second copy being stacked on top.
                antivirusInfectionListIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                launchIntent(antivirusInfectionListIntent);
                break;
            }
        }
    }

    @Override
    public final void onDialogResult(String dialogTag, int buttonIndex, Bundle args)
    {
        // After the security code or settings-locked dialog, the settings button disabled in
        // onClick is enabled again only if data usage is allowed, matching updateInfectionStatus.
        if ("base_feature_view.sec_code_dialog".equals(dialogTag) == true ||
                "base_feature_view.settings_locked_dialog".equals(dialogTag) == true)
        {
            settingsButton.setEnabled(isDataUsageAllowed());
        }
        super.onDialogResult(dialogTag, buttonIndex, args);
    }

    @Override
    public final void onItemSelected(int callbackId, String dialogTag)
    {
    	//not used
    }

    /**
     * This method performs necessary actions that are needed whenever
     * Anti-virus fragment is displayed.
     */
    private void updateViewState()
    {
        boolean featureEnabled = ProtectionFeature.ANTI_VIRUS.isActive(getActivity().getApplicationContext());
    	
        if (featureEnabled)
        {
            settingsButton.setVisibility(View.VISIBLE);
            // Enabled here on every refresh; updateInfectionStatus may disable it again right
            // after.
            settingsButton.setEnabled(true);

            //Disable antivirus scanning for Child Safe user profile type
            boolean isChildUser = ApplicationSettings.getInstance().getBoolean(Key.IS_SAFE_USER_PROFILE_TYPE_CHILD);
            // For the child profile the scan button is hidden, not just disabled, so no scan can
            // be posted from this screen.
            if (isChildUser)
            {
                scanButton.setVisibility(View.GONE);
            }
            else
            {
                scanButton.setVisibility(View.VISIBLE);
                scanButton.setEnabled(true);
            }

            antivirusToggleButton.setVisibility(View.GONE);
            
            updateInfectionStatus();
        }
        else
        {
            SettingsBase settings = ApplicationSettings.getInstance();

            settingsButton.setVisibility(View.INVISIBLE);
            scanButton.setVisibility(View.GONE);
            antivirusToggleButton.setVisibility(View.VISIBLE);
            
            // Anti-virus isn't enabled
            boolean isEnabled;
            // The toggle is editable only when both scan-upon-installation and
            // scan-upon-storage-mounted are true.
            isEnabled  = settings.getBoolean(Key.VIRUS_SCAN_UPON_INSTALLATION);
            isEnabled = isEnabled && settings.getBoolean(Key.VIRUS_SCAN_UPON_STORAGE_MOUNTED);
            antivirusToggleButton.setEditable(isEnabled);
            
            infectionListButton.setVisibility(View.GONE);
            statusIcon.setImageResource(2131165568);
            titleView.setTextColor(0xFFFF0000);
            descriptionText.setText(getString(2131755333));
            descriptionText.setCompoundDrawablesWithIntrinsicBounds(2131165566, 0, 0, 0);
            statusText.setText(2131755076);
        }

        // Called in both branches; it hides the detail line itself when the feature is inactive.
        updateLastScanText();

        fitStatusTitle(statusText);
    }

    /////////////////////////////////////////
    // Handler.Callback implementation
    @Override
    public boolean handleMessage(Message message)
    {
        boolean processed = true;
        int msg = message.what;

        // When another fragment class is current, processed stays true, so the message is consumed
        // without any action and is not passed to the base handler.
        boolean isActiveFragment = ProtectionManager.getInstance().getScanStateHandler().getFragmentClass() == AntiVirusFragmentIdle.class;
        
        if (isActiveFragment)
        {
            switch (message.what)
            {
                case scanMessage:
                {
                    ScanStateHandler scanStateHandler = ProtectionManager.getInstance().getScanStateHandler();
                    // The scan is started indirectly by forwarding code 501 to the scan state
                    // handler's Handler.
                    scanStateHandler.handler.sendEmptyMessage(501);
                    break;
                }
                case refreshMessage:
                {
                    updateViewState();
                    break;
                }
                case settingsMessage:
                {
                    // onClick passes settingsMessage to requestSecurityCode under parental
                    // control; this case opens the same settings screen that the unguarded path
                    // launches directly.
                    Intent antivirusSettingsIntent = new Intent(getActivity(), AntiVirusSettingsActivity.class);
                    antivirusSettingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    launchIntent(antivirusSettingsIntent);
                    break;
                }
                case 2:
                {
                    // Message code 2 shows a long toast with a fixed string resource.
                    Toast.makeText(getActivity(), 2131755559, Toast.LENGTH_LONG).show();
                    break;
                }
                default:
                {
                    // Codes not handled here go to the base class, whose return value becomes the
                    // result.
                    processed = super.handleMessage(message);
                    break;
                }
            }
        }

        return processed;
    }
    /////////////////////////////////////////

	//////////////////////////////////////////
	// ITrackableView implementation
	@Override
	public final String getTrackingName()
	{
		return "antivirus.idle";
	}
	//////////////////////////////////////////

    /**
     * Returns the ClickableSpan to be used for showing the Anti-Virus Quick Tips
     * @return ClickableSpan
     */
    @Override
    protected final ClickableSpan createLinkSpan()
    {
        ClickableSpan clickableSpan = new ClickableSpan()
        {
            @Override
            public void onClick(View widget)
            {
                // Uses the activity saved in onAttach instead of getActivity() when opening the
                // quick tips.
                UiHelper.openQuickTips(hostActivity, 1, null);
            }
        };
        return clickableSpan;
    }
    
    private boolean isDataUsageAllowed()
    {
		SettingsBase settings = ApplicationSettings.getInstance();
		// A stored value of 1 sets wifiOnly, and isAllowed receives its negation, so it gets true
		// whenever that setting is anything other than 1.
		boolean wifiOnly = settings.getInt(Key.AV_DATA_USAGE) == 1;
		return DeviceIdProvider2.isAllowed(getActivity(), !wifiOnly);
    }
}
