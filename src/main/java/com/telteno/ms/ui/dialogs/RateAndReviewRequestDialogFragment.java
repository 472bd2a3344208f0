/*
 * Asks the user to rate the app, naming the product in the description. Any click marks the
 * request as shown through RateAndReviewRequestManager. OK also starts the review request with the
 * host activity, and then the dialog is dismissed.
 */
package com.telteno.ms.ui.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telteno.ms.R;
import com.telteno.ms.engine.RateAndReviewRequestManager;

public class RateAndReviewRequestDialogFragment extends BaseDialog implements View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dlg_rate_and_review_request, container);
        view.findViewById(R.id.btn_ok).setOnClickListener(this);
        view.findViewById(R.id.btn_cancel).setOnClickListener(this);
        TextView lblDescription = (TextView) view.findViewById(R.id.lbl_description);
        // The product name fills the placeholder in the message string.
        String message = getString(R.string.Help_us_develop_X_by_rating_it_on_google_play, getString(R.string.product_name));
        lblDescription.setText(message);

        return view;
    }

    @Override
    public void onClick(View v) {

        // The dialog is always dismissed at the end of this method, so the request is marked as shown first
        RateAndReviewRequestManager.markRequestShown();

        if (v.getId() == R.id.btn_ok) {
            // Only OK starts the review request; cancel just marks the request as shown and
            // dismisses.
            RateAndReviewRequestManager.requestReview(getActivity());
        }

        dismiss();
    }
}
