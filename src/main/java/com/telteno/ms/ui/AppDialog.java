/*
 * Shows numbered app dialogs as DialogFragments and reports the user's answer through a callback.
 * Each show method maps its code to a dialog type and refuses codes of another type. It then hands
 * off to showDialog, which writes type and code into the argument bundle and shows a LocalDialog
 * under the caller's tag, returning that tag on success and null otherwise. One static flag lets
 * only one such dialog be up at a time: it is set after a successful show and cleared on click,
 * cancel, dismissal or dismissDialog. LocalDialog builds the concrete dialog from its arguments
 * and reports results 1 cancel, 2 positive, 3 negative, 4 neutral, 5 dismissed.
 */
package com.telteno.ms.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.scan.CalendarUtils;
import com.telteno.ms.frontier.sa2.R;
import com.telteno.ms.settings.ApplicationSettings;

import app.scan.DeviceInfo;

public class AppDialog {
  /**
   * Holds the text box of the last input dialog built; getInputText and clearInputText read it,
   * and a new input dialog starts from its text.
   */
  static EditText inputField = null;
  /**
   * Set when a download dialog is built so updateProgress can drive it from outside the fragment;
   * stays null until then.
   */
  private static ProgressBar progressBar;
  private static TextView progressText;

  /**
   * Code 104 maps to type 2 and is shown, while a confirm code such as 200 maps to type 3 and
   * returns null without showing anything.
   */
  public static String showErrorDialog(int dialogCode, Bundle data, String dialogTag, FragmentActivity activity, IDialogListener listener) {
    int dialogType = getDialogType(dialogCode);

    if(dialogType == 2) {
      return showDialog(dialogType, dialogCode, data, dialogTag, activity, listener, null) ? dialogTag : null;
    }

    return null;
  }

  public static String showProgressDialog(int dialogCode, String dialogTag, FragmentActivity activity, IDialogListener listener) {
    int dialogType = getDialogType(dialogCode);

    if(dialogType == 1) {
      return showDialog(dialogType, dialogCode, null, dialogTag, activity, listener, null) ? dialogTag : null;
    }

    return null;
  }

  public static String showConfirmDialog(int dialogCode, Bundle data, String dialogTag, FragmentActivity activity, IDialogListener listener) {
    int dialogType = getDialogType(dialogCode);

    if(dialogType == 3) {
      return showDialog(dialogType, dialogCode, data, dialogTag, activity, listener, null) ? dialogTag : null;
    }

    return null;
  }

  public static String showChoiceDialog(int dialogCode, String dialogTag, FragmentActivity activity, IDialogListener listener) {
    int dialogType = getDialogType(dialogCode);

    if(dialogType == 4) {
      return showDialog(dialogType, dialogCode, null, dialogTag, activity, listener, null) ? dialogTag : null;
    }

    return null;
  }

  /**
   * The input dialog has a single code, 400, so the type check always passes; it still fails if
   * another dialog is already showing.
   */
  public static String showInputDialog(String dialogTag, FragmentActivity activity, IDialogListener listener) {
    int dialogCode = 400;
    int dialogType = getDialogType(dialogCode);

    if(dialogType == 5) {
      return showDialog(dialogType, dialogCode, null, dialogTag, activity, listener, null) ? dialogTag : null;
    }

    return null;
  }

  public static String showDownloadDialog(Bundle data, String dialogTag, FragmentActivity activity, IDialogListener listener) {
    int dialogCode = 500;
    int dialogType = getDialogType(dialogCode);

    if(dialogType == 6) {
      return showDialog(dialogType, dialogCode, data, dialogTag, activity, listener, null) ? dialogTag : null;
    }

    return null;
  }

  public static String showNoticeDialog(int dialogCode, String dialogTag, FragmentActivity activity, IDialogListener listener) {
    int dialogType = getDialogType(dialogCode);

    if(dialogType == 7) {
      return showDialog(dialogType, dialogCode, null, dialogTag, activity, listener, null) ? dialogTag : null;
    }

    return null;
  }

  public static String showTimePickerDialog(Bundle data, String dialogTag, FragmentActivity activity, IDialogListener listener, TimePickerDialog.OnTimeSetListener timeSetListener) {
    int dialogCode = 800;
    int dialogType = getDialogType(dialogCode);

    if(dialogType == 9) {
      return showDialog(dialogType, dialogCode, data, dialogTag, activity, listener, timeSetListener) ? dialogTag : null;
    }

    return null;
  }

  /**
   * Clears the showing flag before the lookup, so the flag is reset even when no fragment carries
   * the tag. Running pending transactions first lets a dialog shown moments ago be found; a
   * missing tag surfaces as a NullPointerException and yields false.
   */
  public static boolean dismissDialog(String dialogTag, FragmentActivity activity) {
    boolean result = false;
    try {
      LocalDialog.dialogShowing = false;
      FragmentManager hostActivity = activity.getSupportFragmentManager();
      hostActivity.executePendingTransactions();
      ((DialogFragment) hostActivity.findFragmentByTag(dialogTag)).dismiss();
      result = true;
    } catch (NullPointerException | IllegalStateException e) {

    }
    return result;
  }

  /**
   * Detaching the listener silences every later callback from that dialog; a missing fragment is
   * ignored.
   */
  public static void clearListener(String dialogTag, FragmentActivity activity) {
    try {
      LocalDialog dialog = (LocalDialog) activity.getSupportFragmentManager()
          .findFragmentByTag(dialogTag);
      dialog.listener = null;
    } catch (NullPointerException | IllegalStateException e) {

    }
  }

  /**
   * Groups codes by hundreds into types, except for progress codes 1 to 8. Any unlisted code, for
   * example 107 or 206, maps to -1, which no show method accepts.
   */
  private static int getDialogType(int dialogCode) {
    int type;
    switch (dialogCode) {
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:        // Progress dialogs
        type = 1;
        break;
      case 100:
      case 101:
      case 102:
      case 103:
      case 104:
      case 105:
      case 106:
      case 108:
      case 109:
      case 110:
      case 111:
      case 113:
      case 114:    // Error dialogs
        type = 2;
        break;
      case 200:
      case 201:
      case 202:
      case 203:
      case 204:
      case 208:
      case 209:
      case 211:
      case 212:    // Confirm dialogs
        type = 3;
        break;
      case 302:
      case 304:
      case 305:
      case 307:    // Choice Dialogs
        type = 4;
        break;
      case 400:
        type = 5; //input dialog
        break;
      case 500:
        type = 6;
        break;
      case 604:
      case 605:      // Notice dialogs
        type = 7;
        break;
      case 800:
        type = 9; // TimePicker dialog
        break;
      default:
        type = -1;
    }
    return type;
  }

  /**
   * Returns false without touching the bundle while another LocalDialog is showing. Otherwise the
   * type and code are written into the caller's own bundle, or a new one, and become the fragment
   * arguments that onCreateDialog reads.
   */
  private static boolean showDialog(int dialogType, int dialogCode, Bundle data, String dialogTag, FragmentActivity activity, IDialogListener listener,
                                    TimePickerDialog.OnTimeSetListener timeSetListener) {
    boolean showSuccess = false;

    if(!LocalDialog.dialogShowing) {
      if(data == null) {
        data = new Bundle();
      }

      data.putInt("dialogtype", dialogType);
      data.putInt("dialogcode", dialogCode);

      // The time-set listener is a plain field set after creation; only the time picker type uses
      // it.
      LocalDialog localDialog = LocalDialog.createWithListener(listener);
      if(timeSetListener != null) {
        localDialog.timeSetListener = timeSetListener;
      }
      try {
        localDialog.setArguments(data);
        // Style 0 and theme 0 give a normal framed dialog with the default theme.
        localDialog.setStyle(0, 0);
        localDialog.show(activity.getSupportFragmentManager(), dialogTag);
      } catch (NullPointerException | IllegalStateException e) {
        // A failed show leaves the flag unset, so the next request can still open a dialog.
        return showSuccess;
      }

      LocalDialog.dialogShowing = true;
      showSuccess = true;
    }
    return showSuccess;
  }

  /**
   * Returns an empty string when no input dialog has been built yet.
   */
  public static String getInputText() {
    return inputField != null ? inputField.getText()
        .toString() : "";
  }

  public static void clearInputText() {
    if(inputField != null) {
      inputField.setText("");
    }
  }

  /**
   * Does nothing unless a download dialog has been built. Byte counts become whole kilobytes by
   * integer division, so 5000 of 10240 bytes shows as 4 / 10 and both bar maximum and progress use
   * that unit.
   */
  public static void updateProgress(app.scan.DeviceInfo deviceInfo) {
    if(progressBar != null && progressText != null) {
      int occupied = deviceInfo.currentBytes / (1024);
      int total = deviceInfo.totalBytes / (1024);

      progressBar.setMax(total);
      progressBar.setProgress(occupied);
      progressText.setText(String.format("%d / %d", occupied, total));
    }
  }

  public interface IDialogListener {
    void onResult(int resultCode, String dialogTag);

    void onItemSelected(int selected, String dialogTag);
  }

  /**
   * Every dialog type is built in onCreateDialog from the type and code in the arguments. Button
   * clicks, cancel and dismissal funnel into the same listener. The listener is nulled after its
   * first onResult, so each dialog reports at most one such result.
   */
  public static class LocalDialog extends DialogFragment implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener, DialogInterface.OnDismissListener {
    /**
     * Static, so a single flag covers all LocalDialog instances in the process, not just one per
     * activity.
     */
    static boolean dialogShowing = false;
    IDialogListener listener;
    TimePickerDialog.OnTimeSetListener timeSetListener;

    public static LocalDialog createWithListener(IDialogListener listener) {
      LocalDialog dialog = new LocalDialog();
      dialog.listener = listener;
      return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      Dialog dialog = getDialog();
      if(dialog == null) {
        // Type and code come only from the arguments written by showDialog, so a fragment shown
        // without them reads type 0 and falls to the default branch.
        int dialogType = this.getArguments().getInt("dialogtype");
        switch (dialogType) {
          case 1:
            String message = null;
            int dialogCode = this.getArguments().getInt("dialogcode");

            dialog = new ProgressDialog(getActivity());
            // Every known progress code makes the fragment non-cancelable; code 8 reuses the text
            // of code 4, and an unknown code leaves the message null.
            switch (dialogCode) {
              case 1:
                message = getString(R.string.common_common_pleasewait);
                setCancelable(false);
                break;
              case 2:
                message = getString(R.string.common_scan_startingscan);
                setCancelable(false);
                break;
              case 3:
                message = getString(R.string.common_scan_configuring);
                setCancelable(false);
                break;
              case 4:
              case 8:
                message = getString(R.string.common_progress_working);
                setCancelable(false);
                break;
              case 5:
                message = getString(R.string.common_common_deletingdata);
                setCancelable(false);
                break;
              case 6:
                message = getString(R.string.common_deviceinfo_downloadingitems);
                setCancelable(false);
                dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                  public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Consumes the first press of the search key so it does not act on this
                    // progress dialog; repeats and other keys pass through.
                    if((keyCode == KeyEvent.KEYCODE_SEARCH) && event.getRepeatCount() == 0) {
                      return true;
                    } else {
                      return false;
                    }
                  }
                });
                break;
              case 7:
                message = getString(R.string.common_deviceinfo_finding);
                setCancelable(false);
                dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                  public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if((keyCode == KeyEvent.KEYCODE_SEARCH) && event.getRepeatCount() == 0) {
                      return true;
                    } else {
                      return false;
                    }
                  }
                });
                break;
              default:
                break;
            }

            ((ProgressDialog) dialog).setMessage(message);
            break;
          case 2:
            Resources resources = getResources();
            // The title stays "Error" unless a code overrides it, as 106 does from the arguments
            // and 108 from resources.
            message = "Error";

            // -1 marks that no plain resource text was chosen, so the formatted dialogMessage
            // string is used instead; 108 sets both a title and a resource text.
            int textId = -1;
            int dialogCode1 = this.getArguments().getInt("dialogcode");
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            String dialogMessage = null;
            switch (dialogCode1) {
              case 100:
                textId = R.string.common_wifi_configureerror;
                break;
              case 101: {
                String productName = "Security";
                dialogMessage = resources.getString(R.string.common_onboard_genericerror2, productName);
              }
              break;
              case 102:
              case 103: {
                String productName = "Security";
                dialogMessage = resources.getString(R.string.common_onboard_networkerror2, productName);
                break;
              }
              case 104:
                dialogMessage = resources.getString(R.string.common_onboard_genericerror, this.getArguments()
                    .getCharSequence("param1"));
                break;
              case 105:
                textId = R.string.common_common_unleashfailed;
                break;
              case 106:
                message = this.getArguments()
                    .getString("title");
                dialogMessage = this.getArguments()
                    .getString("message");
                break;
              case 108:
                message = resources.getString(R.string.common_features_dataerrortitle);
                textId = R.string.common_features_dataerrormessage;
                break;
              case 109: {
                String productName = resources.getString(R.string.common_productnameshort);
                dialogMessage = resources.getString(R.string.common_common_noconnectivity2, productName);
              }
              break;
              case 110:
                textId = R.string.common_common_accountnobonusdevices;
                break;
              case 111:
                textId = R.string.common_common_appsuspended;
                break;
              case 113:
                textId = R.string.common_removal_unavailable;
                break;
              case 114:
                textId = R.string.common_removal_activated;
                break;
              default:
                break;
            }

            builder.setPositiveButton(R.string.common_common_ok, this)
                .setTitle(message)
                .setIcon(R.drawable.alert_circled_red_24dp);

            if(textId != -1) {
              builder.setMessage(textId);
            } else {
              builder.setMessage(dialogMessage);
            }

            dialog = builder.create();
            break;
          case 3:
            AlertDialog.Builder infoDialogBuilder = new AlertDialog.Builder(getActivity());

            StringBuffer infoDialogText = new StringBuffer();
            Resources infoDialogResources = getResources();

            // Button labels default to yes and no unless the caller put resource ids under these
            // keys.
            int positiveBtnId = this.getArguments()
                .getInt("positive_button_res_id", R.string.common_common_yes);
            int negativeBtnId = this.getArguments()
                .getInt("negative_button_res_id", R.string.common_common_no);

            int dialogCode4 = this.getArguments()
                .getInt("dialogcode");
            switch (dialogCode4) {
              case 200:
                // Here param1 is a string resource id, resolved first and then substituted into
                // the text.
                infoDialogText.append(infoDialogResources.getString(R.string.common_common_productneeded2, infoDialogResources.getString(this.getArguments()
                    .getInt("param1"))));
                break;
              case 201:
                infoDialogText.append(infoDialogResources.getString(R.string.common_connect_enablewifi));
                setCancelable(false);
                break;
              case 202: {
                infoDialogText.append(infoDialogResources.getString(R.string.common_onboard_passwordprompt, this.getArguments()
                    .getString("param1"), this.getArguments()
                    .getInt("param2")));
                // A blank line separates the password prompt from the request text that follows.
                infoDialogText.append("\n\n");
                infoDialogText.append(infoDialogResources.getString(R.string.common_onboard_passwordrequest));
              }
              break;
              case 203:
                infoDialogText.append(infoDialogResources.getString(R.string.common_onboard_namechangefailed, ""));
                break;
              case 204:
                infoDialogText.append(infoDialogResources.getString(R.string.common_wifi_turnonwifinote));
                break;
              case 208:
                infoDialogText.append(infoDialogResources.getString(R.string.common_common_accountsettingtakelongtime));
                break;
              case 209:
                infoDialogText.append(infoDialogResources.getString(R.string.common_common_locationnodisabled));
                break;
              case 211:
                String productName = infoDialogResources.getString(R.string.common_productname);
                infoDialogText.append(infoDialogResources.getString(R.string.common_onboard_genericerror, this.getArguments()
                    .getCharSequence("param1")));
                // Only code 211 gives the confirm dialog a title and icon; the others show a bare
                // message.
                infoDialogBuilder.setTitle(productName)
                    .setIcon(R.drawable.ultralight_notification_scanning_icon);
                break;
              case 212:
                infoDialogText.append(String.format(infoDialogResources.getString(R.string.common_common_appswarning), infoDialogResources.getString(2131755195), infoDialogResources.getString(R.string.common_onboard_nameconfirmprompt3)));
              default:
                break;
            }

            dialog = infoDialogBuilder.setPositiveButton(positiveBtnId, this)
                .setNegativeButton(negativeBtnId, this)
                .setMessage(infoDialogText.toString())
                .create();

            break;
          case 4:
            ApplicationSettings settings = ApplicationSettings.getInstance();
            int dialogCode3 = this.getArguments()
                .getInt("dialogcode");
            AlertDialog.Builder builder3 = new AlertDialog.Builder(getActivity());
            switch (dialogCode3) {
              case 302:
                ArrayAdapter<String> networkListAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.select_dialog_item,
                    this.getArguments()
                        .getStringArrayList("param1"));
                builder3.setSingleChoiceItems(networkListAdapter, 0, this)
                    .setTitle(R.string.common_wifi_selectnetwork);
                break;
              case 304:
                // The stored setting counts from 1 while list indices count from 0, so a stored 1
                // selects monthly and a stored 3 selects weekly.
                int selectedScanFrequency = settings.getInt(ApplicationSettings.Key.SCAN_FREQUENCY) - 1;
                Resources res = getActivity().getResources();
                CharSequence[] scanFrequencylist = new CharSequence[]{res.getString(R.string.common_common_monthly), res.getString(R.string.common_common_2weeks), res
                    .getString(R.string.common_common_weekly)};

                builder3.setTitle(R.string.common_settings_scanspaceitem);
                builder3.setSingleChoiceItems(scanFrequencylist, selectedScanFrequency, this);
                builder3.setNegativeButton(R.string.common_common_cancel, this);
                break;
              case 305:
                // Same 1-based to 0-based shift as the scan frequency, applied to the day-name
                // list.
                int selectedScanDay = settings.getInt(ApplicationSettings.Key.SCAN_DAY) - 1;
                String[] dayList = CalendarUtils.getDayNames();
                builder3.setTitle(R.string.common_settings_selectscanday);
                builder3.setSingleChoiceItems(dayList, selectedScanDay, this);
                builder3.setNegativeButton(R.string.common_common_cancel, this);
                break;
              case 307:
                CharSequence[] setDeleteList = UiHelper.getConfirmedSmsLabels(getResources());
                builder3.setTitle(R.string.common_sms_deletemessages);
                // A plain item list, so there is no preselected entry, unlike the single-choice
                // lists above.
                builder3.setItems(setDeleteList, this);
                builder3.setNegativeButton(R.string.common_common_cancel, this);
                break;
            }
            // A choice code with no case here still gets a dialog from the empty builder.
            dialog = builder3.create();
            break;
          case 5:
            final AlertDialog.Builder inputDialogBuilder = new AlertDialog.Builder(getActivity());
            String defaultInput = this.getArguments()
                .getString("dialogcontent");
            // Without an explicit default, the text of the previous input dialog carries over;
            // this read must come before inputField is replaced below.
            if(defaultInput == null) {
              defaultInput = getInputText();
            }

            dialogCode = this.getArguments()
                .getInt("dialogcode");
            switch (dialogCode) {
              case 400:
                // The text padding and the title padding both read the same dimension; the title
                // gets twice that on its left and right.
                int padding = (int) getResources().getDimension(R.dimen.inputdialog_textbox_horpadding);
                int titleVerticalPadding = (int) getResources().getDimension(R.dimen.inputdialog_textbox_horpadding);
                final TextView titleText = new TextView(getActivity());

                titleText.setText(R.string.common_features_enable);

                // Font size is a pixel dimension picked by screen size, applied with
                // COMPLEX_UNIT_PX so it is not scaled again.
                if(UiHelper.isSmallScreen(getActivity())) {
                  float title_font_size = getResources().getDimension(R.dimen.inputdialog_text_fontsize);
                  titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, title_font_size);
                } else {
                  float title_font_size = getResources().getDimension(R.dimen.inputdialog_text_fontsize_tablet);
                  titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, title_font_size);
                }

                titleText.setPadding(titleVerticalPadding * 2, titleVerticalPadding, titleVerticalPadding * 2, 0);

                inputDialogBuilder.setCustomTitle(titleText);

                inputField = new EditText(getActivity());
                inputField.setInputType(InputType.TYPE_CLASS_TEXT |
                    InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                InputFilter[] filters = UiHelper.INPUT_FILTERS;
                inputField.setFilters(filters);

                inputField.addTextChangedListener(new TextWatcher() {
                  @Override
                  public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                  }

                  @Override
                  public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // While the dialog is still being built, including the setText call below,
                    // getDialog returns null and the instanceof check skips the update. After
                    // that, each edit enables OK only for a valid code.
                    Dialog d = getDialog();
                    if(d instanceof AlertDialog) {
                      AlertDialog ad = ((AlertDialog) d);
                      Button okButton = ad.getButton(AlertDialog.BUTTON_POSITIVE);
                      okButton.setEnabled(isValidInput(inputField.getText()
                          .toString()));
                    }
                  }

                  @Override
                  public void afterTextChanged(Editable s) {

                  }
                });

                inputField.setText(defaultInput);
                // Places the cursor after the prefilled text.
                inputField.setSelection(inputField.getText()
                    .length());
                inputField.setPadding(padding, padding, padding, padding);

                inputDialogBuilder.setView(inputField);
                inputDialogBuilder.setPositiveButton(getText(R.string.common_common_ok), this);
                inputDialogBuilder.setNegativeButton(getText(R.string.common_common_cancel), this);

                dialog = inputDialogBuilder.create();

                // The positive button only exists once the dialog is shown, so its initial enabled
                // state is set here from the prefilled text.
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {

                  @Override
                  public void onShow(DialogInterface dialog) {
                    Button okButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                    okButton.setEnabled(isValidInput(inputField.getText()
                        .toString()));
                  }
                });

                break;
            }
            break;
          case 6:
            dialog = new Dialog(getActivity());
            dialog.setContentView(R.layout.dialog_download);
            dialog.setTitle(getString(R.string.common_deviceinfo_bonus));

            // Stored in static fields so updateProgress can reach them; the bar starts at 0 with
            // param1 as its maximum.
            progressBar = (ProgressBar) dialog.findViewById(R.id.progress_download);
            progressText = (TextView) dialog.findViewById(R.id.text_download);
            progressText.setText(String.format("%d / %d", 0, this.getArguments()
                .getInt("param1")));

            progressBar.setMax(this.getArguments()
                .getInt("param1"));
            // The dialog and the fragment are both made non-cancelable, so back and outside
            // touches leave the download dialog up.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            setCancelable(false);
            break;
          case 7:
            resources = getResources();
            message = null;
            String title = null;
            dialogCode = this.getArguments()
                .getInt("dialogcode");
            builder = new AlertDialog.Builder(getActivity());
            switch (dialogCode) {
              case 604:
                message = getString(R.string.common_common_unleashcompleted);
                builder.setIcon(R.drawable.cmn_check_32_32_green);
                break;
              case 605:
                message = resources.getString(R.string.common_common_barringtakingeffect2);
                // Only code 605 sets a title; 604 shows message and icon alone.
                title = "Security";
                builder.setIcon(R.drawable.alert_circled_blue_24dp);
            }

            int buttonCaptionId = R.string.common_common_ok;
            // The caption stays OK unless the caller supplied a resource id under this key.
            if(this.getArguments()
                .containsKey("positive_button_res_id")) {
              buttonCaptionId = this.getArguments()
                  .getInt("positive_button_res_id");
            }

            dialog = builder.setPositiveButton(buttonCaptionId, this)
                .setTitle(title)
                .setMessage(message)
                .create();
            break;
          case 9:
            dialog = null;
            dialogCode = this.getArguments()
                .getInt("dialogcode");
            if(dialogCode == 800) {
              // Hour and minute come from param1 and param2, and the picked time goes to
              // timeSetListener rather than the IDialogListener; the clock format follows the
              // device setting.
              dialog = new TimePickerDialog(getActivity(), timeSetListener, this.getArguments()
                  .getInt("param1"), this.getArguments()
                  .getInt("param2"), DateFormat.is24HourFormat(getActivity()) ? true : false);
            }
            break;
          default:
            dialog = super.onCreateDialog(savedInstanceState);
            break;
        }
      }
      // Applies to every type, so touching outside never closes any of these dialogs.
      dialog.setCanceledOnTouchOutside(false);
      setShowsDialog(true);
      return dialog;
    }

    /**
     * matches() needs the whole input to fit the pattern, so an empty box keeps OK disabled unless
     * the pattern accepts an empty string.
     */
    static boolean isValidInput(String input) {
      return UiHelper.CODE_PATTERN.matcher(input)
          .matches();
    }

    @Override
    public void onClick(DialogInterface dialog1, int which) {
      // The switch cases fall through so that positive gives 2, negative gives 3 and neutral keeps
      // 4, and all three share the reporting code below.
      int resultCode = 4;
      switch (which) {
        case -3: //nobreak
        case -2:
          if(which == -2) {
            resultCode = 3;
          }
        case -1: {
          if(which == -1) {
            resultCode = 2;
          }

          dialogShowing = false;
          String dialogTag = getTag();
          if(listener != null) {
            listener.onResult(resultCode, dialogTag);
            // Nulling the listener means the dismissal that follows the button press reports no
            // extra 5.
            listener = null;
          }
          break;
        }
        default: {
          int dialogType = this.getArguments()
              .getInt("dialogtype");
          // Only choice dialogs report item taps. The listener is kept, so a later button press or
          // dismissal still reports a result.
          if(dialogType == 4) {
            dialogShowing = false;
            String dialogTag = getTag();
            if(listener != null) {
              listener.onItemSelected(which, dialogTag);
            }
          }
        }
      }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
      // Cancel reports 1 and clears the listener, so the dismissal that comes after cancel stays
      // silent.
      dialogShowing = false;
      String dialogTag = getTag();
      if(listener != null) {
        listener.onResult(1, dialogTag);
        listener = null;
      }

      super.onCancel(dialog);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
      String dialogTag = getTag();
      dialogShowing = false;
      dialogTag = getTag();
      if(listener != null) {
        // Reports 5 only when no earlier click or cancel has already used up the listener.
        listener.onResult(5, dialogTag);
        listener = null;
      }

      super.onDismiss(dialog);
    }

    @Override
    public void onDestroyView() {
      Dialog dialog = getDialog();
      // Detach the dismiss listener so a retained dialog does not report a dismissal when its view is destroyed
      if((dialog != null) && getRetainInstance()) {
        dialog.setOnDismissListener(null);
      }
      super.onDestroyView();
    }
  }
}
