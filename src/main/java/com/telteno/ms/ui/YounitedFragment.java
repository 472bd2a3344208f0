/*
 * Inflates the static layout of the page; passing false for attachToRoot leaves adding the view to
 * the container to the fragment manager.
 */
package com.telteno.ms.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.telteno.ms.R;

/**
 * The Younited page of the main screen. The page only describes the service (the layout carries
 * the text); nothing in the app opens or links Younited itself.
 */
public class YounitedFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_younited, container, false);
    }
}
