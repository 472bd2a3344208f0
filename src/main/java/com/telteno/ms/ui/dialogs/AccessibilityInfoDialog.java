/*
 * Shows an untitled dialog that explains how to enable accessibility and passes the user's choice
 * back through BaseDialog. OK sets result -1 and cancel sets -2; both then dismiss, so
 * BaseDialog.onDismiss hands the result to the nearest listener.
 */
package com.telteno.ms.ui.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import com.telteno.ms.R;

public class AccessibilityInfoDialog extends BaseDialog implements View.OnClickListener {

    private Button positiveButton;
    private View negativeButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Style 1 is DialogFragment.STYLE_NO_TITLE, and theme 0 keeps the default theme.
        setStyle(1, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.dialog_accessibility_info, container);
        positiveButton = v.findViewById(R.id.ok_button);
        negativeButton = v.findViewById(R.id.cancel_button);
        positiveButton.setOnClickListener(this);
        negativeButton.setOnClickListener(this);
        TextView modeCb = v.findViewById(R.id.accessibility_info_checkbox);
        modeCb.setActivated(true);

        TextView infoView = v.findViewById(R.id.accessibility_info_text);
        // The text embeds the positive button's own label, so it must be built after
        // positiveButton is looked up; if that label changes, the instructions change with it.
        infoView.setText(getString(R.string.enable_accessibility_dialog_text_fmt,
                getString(R.string.product_name_short), positiveButton.getText()));

        return v;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == positiveButton.getId()) {
            resultCode = -1;
            resultData = null;
            dismiss();
        } else if (view.getId() == negativeButton.getId()) {
            resultCode = -2;
            resultData = null;
            dismiss();
        }
    }
}
