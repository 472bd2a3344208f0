/*
 * Base for feature views that may have to jump straight to the infection list. On feature start it
 * fits the title text, then checks the host activity's intent for "intent_show_infections". If the
 * flag is set, it clears it and opens the list. Otherwise it forwards any pending scan-state
 * change through the scan state handler.
 */
package com.telteno.ms.ui;

import android.content.Intent;
import android.widget.TextView;

import com.telteno.ms.R;

import app.scan.ProtectionManager;

public abstract class AntiVirusBaseFragmentInfections extends BaseFeatureView {

    @Override
    public void onFeatureStart() {
        super.onFeatureStart();

        FeatureViewTitleTextSizeSetter.fitFeatureTitle((TextView) getView().findViewById(R.id.feature_title));

        final Intent intent = getActivity().getIntent();
        final boolean showInfectionsRequested = intent.getBooleanExtra(
                "intent_show_infections", false);

        // The extra is removed and the intent stored back so the request fires once. A later start
        // of the same activity then does not reopen the list.
        if (showInfectionsRequested) {            
            intent.removeExtra("intent_show_infections");
            getActivity().setIntent(intent);
        }

        if (showInfectionsRequested) {
            final Intent showInfectionList = new Intent(getActivity(),
                    AntiVirusInfectionListActivity.class);
            // CLEAR_TOP together with REORDER_TO_FRONT reuses an existing list screen rather than
            // stacking another copy.
            showInfectionList.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

            startActivity(showInfectionList);
        } else {
            if (ProtectionManager.getInstance().getScanStateHandler().hasStateChanged()) {
                ProtectionManager.getInstance().getScanStateHandler().notifyStateChanged();
            }
        }
    }
}
