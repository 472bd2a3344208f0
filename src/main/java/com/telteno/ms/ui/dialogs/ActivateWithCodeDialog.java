/*
 * Collects an activation code and returns it to the listener that BaseDialog finds. Submit stays
 * disabled until the whole field matches UiHelper.CODE_PATTERN, which is checked again on each
 * edit. Submitting puts the code in the result bundle under "activation_dlg_subs_code" with result
 * -1. The optional create-account link sets -3 and opens a web page without closing the dialog.
 * Because the constructor turns showsDialog off, the view is embedded in the host layout rather
 * than shown in its own window.
 */
package com.telteno.ms.ui.dialogs;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.telteno.ms.R;
import com.telteno.ms.ui.UiHelper;

import app.scan.ActivationState;

public class ActivateWithCodeDialog extends BaseDialog implements View.OnClickListener {
    private EditText codeInput;
    private Button submitButton;

    public ActivateWithCodeDialog() {
        setCancelable(true);
        // With showsDialog off, getDialog() returns null, so BaseDialog.onViewCreated skips its
        // outside-touch setting.
        setShowsDialog(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Style 2 is DialogFragment.STYLE_NO_FRAME, paired here with a fullscreen theme.
        setStyle(2, R.style.FullscreenDialogTheme);
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.dialog_activate_with_code, null);

        ActivationState.loadState();
        final String barcode = "";
        if (barcode.isEmpty()) {
            view.findViewById(R.id.activate_with_code_dialog_button_negative).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.activate_with_code_dialog_button_negative).setOnClickListener(this);
        }

        submitButton = view.findViewById(R.id.activate_with_code_dialog_button_positive);
        submitButton.setOnClickListener(this);
        // Submit starts disabled because the field is empty at first; only the text watcher below
        // can enable it.
        submitButton.setEnabled(false);

        codeInput = view.findViewById(R.id.activate_with_code_dialog_code_input);
        codeInput.setFilters(UiHelper.INPUT_FILTERS);

        final ActivateWithCodeDialog dialog = this;
        codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The check reads the whole current text rather than the changed slice, so a paste
                // or a deletion anywhere is judged on the full code.
                dialog.submitButton.setEnabled(UiHelper.CODE_PATTERN.matcher(dialog.codeInput.getText().toString()).matches());
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        TextView createAccountButton = view.findViewById(R.id.activate_with_code_dialog_text_create_account_link);
        ActivationState.loadState();
        // The link appears only when ActivationState reports activation after a reload and the
        // create-account string is non-empty; its label is that string, underlined over its full
        // length.
        if (ActivationState.isActivated() && !getString(R.string.account_create_new_url).isEmpty()) {
            SpannableString underlinedLabel = new SpannableString(getString(R.string.account_create_new_url));
            underlinedLabel.setSpan(new UnderlineSpan(), 0, underlinedLabel.length(), 0);
            createAccountButton.setText(underlinedLabel);
            createAccountButton.setOnClickListener(this);
        } else {
            createAccountButton.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.activate_with_code_dialog_text_create_account_link) {
            // Sets -3 but does not dismiss, so this result reaches the listener only when another
            // button later closes the dialog.
            resultCode = -3;
            resultData = null;

            FragmentActivity activity = getActivity();
            // getActivity() is null once the fragment is detached, and then no page is opened.
            if (activity != null) {
                final String url = UiHelper.appendLanguageParams("https://portal-na.example/iframe/-sso/partner/");
                UiHelper.openUrl(activity, url);
            }
        } else {
            if (view.getId() == R.id.activate_with_code_dialog_button_positive) {
                final Bundle data = new Bundle();
                data.putString("activation_dlg_subs_code", codeInput.getText().toString());
                resultCode = -1;
                resultData = data;
            } else if (view.getId() == R.id.activate_with_code_dialog_button_negative) {
                resultCode = -2;
                resultData = null;
            }

            // Every click other than the link ends here. A view with no branch above keeps the
            // result set earlier, and dismissSafely still works after the host has saved its
            // state.
            dismissSafely();
        }
    }
}
