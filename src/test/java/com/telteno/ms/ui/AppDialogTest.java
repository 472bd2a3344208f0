/*
 * Tests the AppDialog helpers against a real fragment host. The listener records each callback as
 * "tag:code" or "tag:itemN" in one list, so a single assertion at the end checks both the order
 * and the content of the callbacks. Dialogs are found by their tag after idling the main looper.
 * One test chains error, confirm, choice and notice dialogs; the other checks that the input
 * dialog's OK button is enabled only for a full activation code.
 */
package com.telteno.ms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.telteno.ms.AppState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppDialogTest {
    /**
     * Callbacks in the order they arrive, shared by both listener methods.
     */
    private final List<String> results = new ArrayList<>();
    private final AppDialog.IDialogListener listener = new AppDialog.IDialogListener() {
        @Override
        public void onResult(int resultCode, String dialogTag) {
            results.add(dialogTag + ":" + resultCode);
        }

        @Override
        public void onItemSelected(int selected, String dialogTag) {
            results.add(dialogTag + ":item" + selected);
        }
    };
    private FragmentActivity host;

    @Before
    public void open() {
        AppState.restart();
        AppState.markInstallationChecked();
        // A welcome screen serves as the fragment host for every dialog.
        host = Robolectric.buildActivity(SafeWelcomeActivity.class).setup().get();
    }

    private AlertDialog shown(String tag) {
        // Idling first commits the pending fragment transaction, so the dialog exists before it is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ((DialogFragment) host.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    @Test
    public void dialogsShowOneAtATimeAndHandTheirResultToTheListener() {
        // A shown dialog returns its tag.
        assertEquals("error", AppDialog.showErrorDialog(101, null, "error", host, listener));
        // Returns null because the error dialog is still open: only one dialog shows at a time,
        // and the confirm dialog produces no callback.
        assertNull(AppDialog.showConfirmDialog(200, null, "confirm", host, listener));
        // The positive button reports result 2, recorded as "error:2".
        shown("error").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("frequency", AppDialog.showChoiceDialog(304, "frequency", host, listener));
        // Picking item 2 reports "item2"; dismissing the dialog afterwards reports result 5 for
        // the same tag.
        shadowOf(shown("frequency")).clickOnItem(2);
        AppDialog.dismissDialog("frequency", host);

        assertEquals("notice", AppDialog.showNoticeDialog(604, "notice", host, listener));
        // Cancelling the notice reports result 1.
        shown("notice").cancel();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("error:2", "frequency:item2", "frequency:5", "notice:1"), results);
    }

    @Test
    public void theInputDialogTakesOnlyAnActivationCode() {
        assertEquals("code", AppDialog.showInputDialog("code", host, listener));
        AlertDialog input = shown("code");
        Button ok = input.getButton(DialogInterface.BUTTON_POSITIVE);
        // Two groups of four characters leave OK disabled; the three groups below enable it.
        AppDialog.inputField.setText("ABCD-EFGH");
        assertFalse(ok.isEnabled());
        AppDialog.inputField.setText("ABCD-EFGH-JK12");
        assertTrue(ok.isEnabled());
        ok.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The entered text stays readable after the dialog has closed, and OK reports result 2 as
        // the error dialog's positive button does.
        assertEquals("ABCD-EFGH-JK12", AppDialog.getInputText());
        assertEquals(Arrays.asList("code:2"), results);
    }
}
