/*
 * Activity that only inflates the legal notices layout and reports its tracking view name.
 */
package com.telteno.ms.ui;

import android.os.Bundle;

import com.telteno.ms.R;
import com.telteno.ms.tracking.TrackableActivity;

/**
 * Shows the legal notices (the layout carries the text), opened from the About screen.
 */
public class LegalActivity extends TrackableActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.legal_activity);
    }

    @Override
    public final String getTrackingViewName() {
        return "legal_activity";
    }
}
