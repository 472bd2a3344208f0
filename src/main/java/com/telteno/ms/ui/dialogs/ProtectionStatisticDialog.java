/*
 * Shows protection statistics in a full-screen dialog using FullscreenDialogTheme and hides the
 * cloud mark icon. Tapping apply sets RESULT_OK with no data and is the only click that dismisses
 * the dialog from here.
 */
package com.telteno.ms.ui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.telteno.ms.R;

public class ProtectionStatisticDialog extends BaseDialog implements View.OnClickListener {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NORMAL keeps the theme's own window decoration; the full-screen size is applied
        // later, in onStart.
        setStyle(STYLE_NORMAL, R.style.FullscreenDialogTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dlg_protection_statistic, container);
        view.findViewById(R.id.btn_apply).setOnClickListener(this);
        getResources();
        final ImageView icoMark = (ImageView) view.findViewById(R.id.ico_cloud_mark);
        icoMark.setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        // getDialog() is null when the fragment is not shown as a dialog, and then the resize is
        // skipped. FILL_PARENT is the older name for MATCH_PARENT.
        if (dialog != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.FILL_PARENT);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_apply) {
            resultCode = Activity.RESULT_OK;
            resultData = null;
            dismiss();
        }
    }
}
