/*
 * Shows a spinner of account names taken from an AuthFlow and, on confirm, asks the flow's
 * AccountManager for an auth token for the chosen account, passing the flow itself as the
 * callback. bindState takes the flow out of an AuthResult, rebuilds the list and sets the controls
 * from the flow's numeric state. showIdle is the AuthListener callback that makes the controls
 * usable again. setTitleBar must be called before any click or bind, since every path opens or
 * closes the picker through the title bar.
 */
package app.scan;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.telteno.ms.R;

public class AccountPickerView extends LinearLayout implements View.OnClickListener, AuthFlow.AuthListener {

	private TitleBar titleBar;
    private ArrayAdapter<String> accountAdapter;
    private Button confirmButton;
    private Spinner accountSpinner;
    private TextView statusText;
    private ProgressBar progressBar;
    private View cancelView;
    /**
     * Pending flow: set only by bindState with a non-null flow and cleared by cancel, after which
     * confirm does nothing.
     */
    private AuthFlow flow;

	public AccountPickerView(final Context context) {
		super(context);
	}

	public AccountPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AccountPickerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        // The lookups expect the inflated layout to hold all five ids; both clickable children
        // route to this view's onClick.
        super.onFinishInflate();

        accountSpinner = (Spinner) findViewById(R.id.accounts);
        confirmButton = (Button) findViewById(R.id.confirm);
        confirmButton.setOnClickListener(this);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        statusText = (TextView) findViewById(R.id.status);
        cancelView = findViewById(R.id.cancel);
        cancelView.setOnClickListener(this);
    }

    public void setTitleBar(final TitleBar titleBar)
    {
        this.titleBar = titleBar;
    }

    @Override
    public void onClick(final View v) {
        if (cancelView == v) {
            if (flow != null) {
                /* Detach the pending flow from its result */
                flow.result.authFlow = null;
                flow = null;
            }
            titleBar.closePicker(true);
        } else if (confirmButton == v) {
            // With no bound flow there are no accounts to choose from, so confirm is ignored.
            if (flow == null)
                return;
            accountSpinner.setEnabled(false);
            confirmButton.setEnabled(false);
            progressBar.setVisibility(VISIBLE);
            statusText.setVisibility(GONE);
            /* Request an auth token for the selected account */
            final int selectedItemPosition = accountSpinner.getSelectedItemPosition();
            // State 2 is the value bindState treats as busy, so a rebind while the request runs
            // keeps the controls disabled and the progress bar shown.
            flow.state = 2;
            flow.listener = this;
            flow.accountManager.getAuthToken(flow.accounts[selectedItemPosition], flow.authTokenType, null,
                    flow.activity, flow, null);
        }
    }

    public final void bindState(final AuthResult authResult, final boolean isResult) {
        AuthFlow flow = authResult.authFlow;
        if (flow != null) {	/* null value indicates that user has cancelled */
            this.flow = flow;
            // The adapter is rebuilt on every bind with a light Holo-themed context, so spinner
            // rows use that theme whatever the host theme is.
            accountAdapter = new ArrayAdapter<String>(new ContextThemeWrapper(getContext(),
                    android.R.style.Theme_Holo_Light), android.R.layout.simple_spinner_item,
                    flow.getAccountNames());
            accountAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            accountSpinner.setAdapter(accountAdapter);
            accountSpinner.setSelection(0); // Select the first item by default
            // Controls are first reset to idle defaults; the switch below only overrides what
            // differs for the flow's state.
            accountSpinner.setEnabled(true);
            confirmButton.setEnabled(true);
            progressBar.setVisibility(INVISIBLE);
            statusText.setVisibility(GONE);

            switch (flow.state) {
            case 0: {
                // Nothing to do
                break;
            }
            case 1: {
                // State 1 gives the same look as showIdle: usable controls with the status text
                // shown.
                progressBar.setVisibility(INVISIBLE);
                statusText.setVisibility(VISIBLE);
                break;
            }
            case 2: {
                accountSpinner.setEnabled(false);
                confirmButton.setEnabled(false);
                progressBar.setVisibility(VISIBLE);
                break;
            }
            default:
                // Any state other than 0, 1 or 2 throws, so a new state value needs its own case
                // here.
                throw new IllegalStateException();
            }
            titleBar.showPicker(isResult);
        } else {
            titleBar.closePicker(isResult);
        }
    }

    @Override
    public final void showIdle() {
        accountSpinner.setEnabled(true);
        confirmButton.setEnabled(true);
        progressBar.setVisibility(INVISIBLE);
        statusText.setVisibility(VISIBLE);
    }
}
