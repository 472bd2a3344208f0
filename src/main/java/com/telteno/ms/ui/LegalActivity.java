package com.telteno.ms.ui;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.telteno.ms.R;

/**
 * Shows the legal notices (the layout carries the text), opened from the About screen.
 */
public class LegalActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.legal_activity);
    }
}
