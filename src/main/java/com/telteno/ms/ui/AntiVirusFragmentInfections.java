/*
 * Shows the scan result screen when a scan may have found infections. onFeatureStart opens the
 * infection list once if the shared scan state handler requested it, shows the details only when
 * infected plus suspicious counts are above zero, and picks the icon from those counts and the
 * handler's finished flag. The action button reports OK on the UI thread, and the details button
 * opens the infection list.
 */
package com.telteno.ms.ui;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.telteno.ms.R;

import app.scan.ProtectionManager;

public class AntiVirusFragmentInfections extends AntiVirusBaseFragmentScanResults implements View.OnClickListener {
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.feature_action_button) {
            // notifyOkClicked runs on the UI thread through the host activity, which must still be
            // attached.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyOkClicked();
                }
            });
        } else if (id == R.id.feature_details_button) {
            Intent intent = new Intent(getActivity(), AntiVirusInfectionListActivity.class);
            // These flags bring an infection list already in the task forward instead of stacking
            // another copy.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            launchIntent(intent);
        }
    }

    @Override
    public void onFeatureStart() {
        boolean hasInfections;
        super.onFeatureStart();
        ScanStateHandler scanStateHandler = ProtectionManager.getInstance().getScanStateHandler();
        if (scanStateHandler.infectionListRequested) {
            // The request flag is cleared before launching, so the list is opened only once per
            // request, not on every later feature start.
            scanStateHandler.infectionListRequested = false;
            Intent intent = new Intent(getActivity(), AntiVirusInfectionListActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            launchIntent(intent);
        }
        ProtectionManager pm = ProtectionManager.getInstance();
        // Details show only when infected plus suspicious exceed zero, e.g. 0 and 0 hide them and
        // 0 and 1 show them.
        if (pm.policyManager.infectedCount + pm.policyManager.suspiciousCount > 0) {
            hasInfections = true;
        } else {
            hasInfections = false;
        }
        setDetailsVisible(hasInfections);
        ImageView imageView = this.iconView;
        int icon = 2131165573;
        // The first icon is kept when there are infections or the handler is finished; only 0
        // infections with finished false switches to the second.
        if (!(hasInfections || scanStateHandler.finished)) {
            icon = 2131165554;
        }
        imageView.setImageResource(icon);
    }

    @Override
    public final String getTrackingName() {
        return "antivirus.idle_with_infections";
    }
}
