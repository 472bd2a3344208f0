/*
 * Shows a full-screen host whose only content is a dialog fragment explaining storage access, and
 * uses it to obtain a persistent grant on a document tree the user picks. The dialog's button
 * launches the system tree picker through the activity with request code 11, so the result lands
 * in this activity's onActivityResult. There the grant is persisted when the picker succeeds, and
 * the activity finishes with the picker's result code. A non-OK result reported back to the
 * activity as dialog listener cancels and closes it instead.
 */
package com.telteno.ms.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.telteno.ms.frontier.sa2.R;
import com.telteno.ms.ui.dialogs.BaseDialog;

public class AntiVirusStoragePermissionActivity extends BaseFullScreenActivity implements BaseDialog.DialogResultListener {

  public AntiVirusStoragePermissionActivity() {
    super((byte) 0);
  }

  @Override
  public void showDialogs(){
    super.showDialogs();
    isFinishing();

    // Checking the tag first keeps repeated showDialogs calls from stacking a second copy when the
    // fragment manager already holds one, for example after the activity is re-created.
    if(getSupportFragmentManager().findFragmentByTag("dialog.storage.permission") == null && !isFinishing()) {
      AntiVirusStoragePermissionDialog permissionDialog = new AntiVirusStoragePermissionDialog();
      permissionDialog.setShowsDialog(true);
      permissionDialog.show(getSupportFragmentManager(), "dialog.storage.permission");
    }
  }

  @Override
  protected final String createDialog(String dialogTag) {
    return null;
  }

  @Override
  public final void onDialogResult(String dialogTag, int responseCode, Bundle data) {
    // Only non-OK answers end the activity here; an OK answer leaves it open, waiting for the
    // picker result.
    if(responseCode != Activity.RESULT_OK) {
      setResult(Activity.RESULT_CANCELED);
      finish();
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // 11 is the request code used when opening the document tree picker
    if (requestCode == 11) {
      if (resultCode == RESULT_OK && data != null) {
        Uri treeUri = data.getData();

        // Keeps just the two lowest flag bits of the returned intent before asking to persist the
        // grant on the chosen tree.
        int takeFlags = data.getFlags() & (1 | 2);
        getContentResolver().takePersistableUriPermission(treeUri, takeFlags);
      }
    }
    // Runs for every request code, so any activity result closes this screen and passes the result
    // code on.
    setResult(resultCode);
    finish();
  }

  @Override
  public final String getTrackingViewName() {
    return "antivirus_storage_permission_activity";
  }

  public static class AntiVirusStoragePermissionDialog extends BaseDialog implements View.OnClickListener {
    private Button openTreeButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // style 1: dialog without title
      setStyle(1, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view = inflater.inflate(R.layout.fragment_antivirus_storage_permission, container);

      TextView fileSystemAccess = (TextView) view.findViewById(R.id.fileSystemAccess);

      fileSystemAccess.setText(getString(R.string.common_system_storage_permission_info, getString(R.string.antivirus_productname)));

      openTreeButton = (Button) view.findViewById(R.id.open);
      openTreeButton.setOnClickListener(this);

      return view;
    }

    @Override
    public void onClick(View v) {
      // A click on any view other than the open button just closes the dialog.
      if(v.getId() == openTreeButton.getId()) {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        i.putExtra("android.content.extra.SHOW_ADVANCED", true);
        i.putExtra("android.intent.extra.client_intent", false);
        // Started on the host activity rather than the fragment, so request code 11 reaches the
        // activity's onActivityResult unchanged.
        getActivity().startActivityForResult(i, 11);
      } else {
        dismiss();
      }
    }

  }
}
