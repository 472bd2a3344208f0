/*
 * Shows bug-fix instructions with a single OK button, embedded in the host layout because
 * showsDialog is off.
 */
package com.telteno.ms.ui.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.telteno.ms.R;

public class BugFixInstructionsDialog extends BaseDialog implements  View.OnClickListener {

    public BugFixInstructionsDialog() {
        setShowsDialog(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(1, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.dialog_bugfix_instructions, container);
        final Button ok = v.findViewById(R.id.ok_button);
        ok.setOnClickListener(this);

        return v;
    }

    @Override
    public void onClick(View view) {
        // Dismisses without setting a result, so the listener gets BaseDialog's default -2, or a
        // result restored from saved state.
        this.dismiss();
    }
}
