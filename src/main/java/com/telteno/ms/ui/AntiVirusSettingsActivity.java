/*
 * Shows two switches bound to ApplicationSettings keys, reloading them on every resume and writing
 * each user change straight back.
 */
package com.telteno.ms.ui;

import android.os.Bundle;
import android.widget.CompoundButton;

import com.telteno.ms.R;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.tracking.TrackableActivity;

/**
 * Antivirus settings: the scheduled scan and the scan at boot. VirusScanManager listens to both
 * keys and applies them. (Real-time scanning is the antivirus switch itself, on the antivirus
 * page.)
 */
public class AntiVirusSettingsActivity extends TrackableActivity implements CompoundButton.OnCheckedChangeListener {
    /**
     * Kept so that onCheckedChanged can tell the two switches apart.
     */
    private CompoundButton scheduledScan;
    private CompoundButton bootScan;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.antivirus_settings_activity);
        scheduledScan = (CompoundButton) findViewById(R.id.antivirus_settings_scheduled_scan);
        bootScan = (CompoundButton) findViewById(R.id.antivirus_settings_boot_scan);
    }

    @Override
    public void onResume() {
        super.onResume();
        ApplicationSettings settings = ApplicationSettings.getInstance();
        // Listeners are set after the state, so showing the stored state writes nothing.
        scheduledScan.setOnCheckedChangeListener(null);
        bootScan.setOnCheckedChangeListener(null);
        // Reading on each resume shows changes made elsewhere while this screen was hidden.
        scheduledScan.setChecked(settings.getBoolean(ApplicationSettings.Key.SCHEDULED_SCAN));
        bootScan.setChecked(settings.getBoolean(ApplicationSettings.Key.IS_BOOT_SCAN_ENABLED));
        scheduledScan.setOnCheckedChangeListener(this);
        bootScan.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        // One listener serves both switches: the scheduled-scan switch maps to SCHEDULED_SCAN and
        // any other button to IS_BOOT_SCAN_ENABLED.
        ApplicationSettings.getInstance().put(button == scheduledScan
                ? ApplicationSettings.Key.SCHEDULED_SCAN : ApplicationSettings.Key.IS_BOOT_SCAN_ENABLED, checked);
    }

    @Override
    public final String getTrackingViewName() {
        return "antivirus_settings_activity";
    }
}
