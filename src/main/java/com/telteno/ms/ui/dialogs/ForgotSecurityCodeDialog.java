/*
 * Confirms that the user forgot their security code. OK tracks event 27 and sets RESULT_OK with no
 * data; cancel only dismisses and leaves the result fields unset.
 */
package com.telteno.ms.ui.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telteno.ms.R;
import com.telteno.ms.tracking.TrackingHelper;

public class ForgotSecurityCodeDialog extends BaseDialog implements View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dlg_forgot_security_code, container);
        view.findViewById(R.id.btn_ok).setOnClickListener(this);
        view.findViewById(R.id.btn_cancel).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_ok) {
            TrackingHelper.getInstance().trackEvent(27);
            resultCode = Activity.RESULT_OK;
            resultData = null;
        }
        // Both buttons reach this dismiss, but only OK sets a result first.
        dismiss();
    }
}
