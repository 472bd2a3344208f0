/*
 * Inflates a static page whose one button starts AppPrivacyRatingActivity; the fragment keeps no
 * state.
 */
package com.telteno.ms.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.telteno.ms.R;

/**
 * The app privacy page of the main screen: describes the feature and opens the list of installed
 * apps by privacy rating (AppPrivacyRatingActivity).
 */
public class AppPrivacyFragment extends Fragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_app_privacy, container, false);
        view.findViewById(R.id.app_privacy_show_apps).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View view) {
        // The host activity serves as the context, and the show-apps button is the only view with
        // this listener.
        startActivity(new Intent(getActivity(), AppPrivacyRatingActivity.class));
    }
}
