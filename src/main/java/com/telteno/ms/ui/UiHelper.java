/*
 * Collects static helpers shared by the app's screens. They check screen size and orientation,
 * route to the startup, EULA, permission and background-restriction screens, turn numeric error
 * codes into error dialogs, and build URLs and buy-button texts from the license state. Several
 * methods read the DeviceLimitState and ApplicationSettings singletons. The quick-tip tokens of
 * one string-array resource decide which purchase paths the UI offers. The routing methods start
 * another activity, finish the caller and return true, so the caller can stop its own setup.
 */
package com.telteno.ms.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.os.ResultReceiver;
import android.text.Html;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.telteno.browser.BrowserActivity;
import com.telteno.common.PackageUtility;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.engine.ProtectionService;
import com.telteno.ms.engine.RuntimePermissionCategory;
import com.telteno.ms.reputation.WebReputationManager;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FsmsUpdateInformation;
import com.telteno.ms.settings.ServiceState;
import com.telteno.ms.tracking.TrackingHelper;
import com.telteno.ms.ui.safelogin.SafeLoginActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import app.scan.ActivationCodes;
import app.scan.DeviceIdProvider2;
import app.scan.FeatureFlags;
import app.scan.PendingRequest;
import app.scan.ProtectionFeature;
import app.scan.ProtectionManager;
import app.scan.DeviceLimitState;
import app.scan.ServiceStateInfo;
import app.scan.ServiceStateInfo.StatusLevel;

/*
 * This helper class contains some common operations from all UI components.
 * - Disabling rotation for small screen devices
 * - Redirecting to proper screen depending on the state
 * - Handling the upsell actions
 */
public final class UiHelper
{
  /**
   * Three groups of four uppercase letters or digits, each dash optional: "ABCD-1234-EFGH" and
   * "ABCD1234EFGH" both match, while lowercase input or a fifth character in a group does not.
   */
  public static final Pattern CODE_PATTERN = Pattern.compile("^[A-Z0-9]{4}-?[A-Z0-9]{4}-?[A-Z0-9]{4}$");
  /**
   * The filters run in order. The first rejects any insertion holding a character other than a
   * letter, digit or dash. LengthFilter caps the text at 14 characters, which is twelve code
   * characters plus two dashes. AllCaps then uppercases the text so it can match CODE_PATTERN.
   */
  public static final InputFilter[] INPUT_FILTERS = new InputFilter[] {
          // filter allowed characters on input
          new InputFilter()
          {
            @Override
            public CharSequence filter(CharSequence source, int start, int end,
                                       Spanned dest, int dstart, int dend)
            {
              // Only the inserted range start..end of source is scanned; text already in dest was
              // accepted earlier.
              for (int i = start; i < end; i++) {
                char ch = source.charAt(i);
                if (!Character.isLetterOrDigit(ch) && ch != '-') {
                  // Returning an empty string drops the whole inserted chunk, so pasting "AB CD"
                  // inserts nothing rather than "ABCD".
                  return "";
                }
              }
              // A null result tells the framework to keep the inserted text unchanged.
              return null;
            }
          },
          new InputFilter.LengthFilter(14),
          new InputFilter.AllCaps()
  };

  public static boolean isSmallScreen(Activity activity)
  {
    // A device with this system feature is never treated as small, whatever its metrics.
    if (activity.getPackageManager().hasSystemFeature("com.google.android.tv")) {
      // assume Google TV is not a small screen device
      return false;
    }

    // Raw pixel metrics are read here and turned into density-independent units below.
    DisplayMetrics metrics = new DisplayMetrics();
    activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

    // Dividing pixels by density gives dp. A 1080x1920 screen at density 3.0 is 360x640 dp, and
    // 360 < 550 makes it small. Only one dimension under 550 is needed.
    return ((metrics.widthPixels / metrics.density) < 550 || (metrics.heightPixels / metrics.density) < 550);
  }

  // reads the tag of the view, the result is not used
  public static void checkTag(View view)
  {
    if (view.getTag() != null) {
      view.getTag();
    }
  }

  public static void lockOrientation(Activity activity)
  {
    // Only small screens are pinned to portrait; larger screens keep whatever orientation they
    // had.
    if (UiHelper.isSmallScreen(activity)) {
      // SENSOR_PORTRAIT still lets the sensor choose between normal and reversed portrait.
      activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }
  }

  public static void unlockOrientation(Activity activity)
  {
    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
  }

  /**
   * If startup is not done yet then redirect to {@link com.telteno.ms.ui.SplashScreenActivity}, or to
   * {@link com.telteno.ms.ui.EulaActivity} if the initial EULA has not been accepted.
   * @param activity the activity
   * @return <code>true</code> if action is redirected to splash screen or EULA screen
   */
  public static boolean redirectToStartup(Activity activity)
  {
    // The cast assumes the application object is a MobileSecurityApplication; any other type
    // throws ClassCastException here.
    MobileSecurityApplication application = (MobileSecurityApplication) activity.getApplicationContext();
    boolean showSplash = !application.isInitialized();

    if (!showSplash) {
      // The update information is consulted only once the application reports it is initialized.
      FsmsUpdateInformation updateInformation = FsmsUpdateInformation.getInstance(application);
      // A null stored code never counts as legacy, so a device without a stored code passes this
      // test.
      String currentCode = ApplicationSettings.getInstance().getString(ApplicationSettings.Key.SAFE_ACTIVATION_CODE);
      // the stored activation code differs from the code of the update information
      boolean legacyCode = currentCode != null && !currentCode.equals(updateInformation.getKey());
      // when service state is undefined we show splash screen
      showSplash = legacyCode || updateInformation.getState() == ServiceState.Undefined;
    }

    if (!showSplash) {
      // This EULA check runs only when no splash is needed, so the splash redirect always takes
      // priority over the EULA redirect.
      showSplash = !ApplicationSettings.getInstance().getBoolean(ApplicationSettings.Key.IS_INITIAL_EULA_ACCEPTED);

      if (showSplash) {
        // EULA not accepted yet, so redirect to EULA activity instead of splash
        activity.startActivity(new Intent(MobileSecurityApplication.getAppContext(), EulaActivity.class));
        // The caller is finished so that Back does not return to a screen whose setup was skipped.
        activity.finish();

        return true;
      }
    }

    if (showSplash) {
      activity.startActivity(new Intent(activity, SplashScreenActivity.class));
      activity.finish();
    }

    // True covers both the splash and EULA redirects; false tells the caller to continue normally.
    return showSplash;
  }

  /**
   * Redirects to the warning screen and returns true when the OS reports background restriction.
   * It does the same when the heartbeat value exceeds two days (2 * INTERVAL_DAY = 172,800,000 ms)
   * and uptimeMillis is also larger than that value.
   */
  static boolean checkBackgroundRestriction(Activity activity)
  {
    Context context = MobileSecurityApplication.getAppContext();
    // The && short-circuits, so isBackgroundRestricted is only called on API level 28 or higher.
    boolean isRestricted = Build.VERSION.SDK_INT >= 28 && ResultReceiver.ReceiverUtils.Companion.isBackgroundRestricted(
        (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE));

    if (isRestricted || (TrackingHelper.getTimeSinceHeartBeat() > AlarmManager.INTERVAL_DAY * 2 &&
        SystemClock.uptimeMillis() > TrackingHelper.getTimeSinceHeartBeat())) {
      activity.startActivity(new Intent(activity, BackgroundRestrictionWarningActivity.class));
      activity.finish();
      return true;
    }
    return false;
  }

  public static boolean requestStartupPermissions(Activity activity)
  {
    // No activity is started when the STARTUP category has nothing missing, and false is returned.
    if (RuntimePermissionCategory.STARTUP.hasMissingPermissions(activity)) {
      Intent intent = new Intent(activity, RuntimePermissionsActivity.class);
      // The category travels as its enum ordinal, so reordering RuntimePermissionCategory changes
      // which category the receiving screen sees.
      intent.putExtra("permission_query_category", RuntimePermissionCategory.STARTUP.ordinal());
      // The caller's onActivityResult must match request code 48711 to see the outcome.
      activity.startActivityForResult(intent, 48711);
      return true;
    }
    return false;
  }

  /**
   * Maps an error code to a message string and, when there is one, shows an error dialog titled
   * "Error". It returns whatever AppDialog.showErrorDialog returns. Codes -11, 1 and -1 yield no
   * message, so no dialog appears and null is returned. Any code not listed falls to the default
   * message.
   */
  public static String showErrorDialog(int code, AppDialog.IDialogListener listener, FragmentActivity activity, String fragmentTag)
  {
    String errorMessage;
    switch (code) {
      case -29:
        // The format argument is a fixed name string passed into the resource text.
        errorMessage = activity.getString(2131755569, "Northwind Multi-Device Security");
        break;

      case -28:
      case -21:
      case -8:
      case -6:
        // These four codes share one of two messages, chosen by whether the effective device-limit
        // state is anything other than Undefined.
        if (DeviceLimitState.getInstance().getEffectiveState() != ServiceState.Undefined) {
          errorMessage = activity.getString(2131755576);
        } else {
          errorMessage = activity.getString(2131755765);
        }
        break;

      case -27:
        errorMessage = activity.getString(2131755432);
        break;

      case -26:
        errorMessage = activity.getString(2131755515);
        break;

      case -25:
      case -18:
      case -17:
      case -12:
      case -10:
      case -9:
      case -7:
      case -5:
        errorMessage = activity.getString(2131755211);
        break;

      case -23:
        errorMessage = activity.getString(2131755516);
        break;

      case -22:
        errorMessage = activity.getString(2131755184);
        break;

      case -20:
        errorMessage = activity.getString(2131755183);
        break;

      case -19:
        errorMessage = activity.getString(2131755717);
        break;

      case -14:
        errorMessage = activity.getString(2131755693);
        break;

      case -13:
        errorMessage = activity.getString(2131755228);
        break;

      case -11:
      case 1:
        // No message here means no dialog and a null result further down.
        errorMessage = null;
        break;

      case -4:
        errorMessage = activity.getString(2131755689);
        break;

      case -3:
        errorMessage = activity.getString(2131755433);
        break;

      case -2:
        errorMessage = activity.getString(2131755644);
        break;

      case -1:
        errorMessage = null;
        break;

      default:
        errorMessage = activity.getString(2131755431);
    }

    // isEmpty also catches the null messages assigned above, so nothing is shown for those codes.
    if (!TextUtils.isEmpty(errorMessage)) {
      Bundle messageBundle = new Bundle();
      messageBundle.putString("title", "Error");
      messageBundle.putString("message", errorMessage);
      // The fixed id 106 and the "title"/"message" keys are what AppDialog receives for every
      // error shown here.
      return AppDialog.showErrorDialog(106, messageBundle, fragmentTag, activity, listener);
    }

    return null;
  }

  public static String showErrorMessage(int code, AppDialog.IDialogListener listener, FragmentActivity activity, String fragmentTag)
  {
    // A plain alias; both names behave identically.
    return showErrorDialog(code, listener, activity, fragmentTag);
  }

  public static void openQuickTips(Activity activity, int quickTipsType, Bundle parameters)
  {
    Intent quickTipsIntent = new Intent(activity, QuickTipsActivity.class);
    // Caller parameters are copied first, so a QuickTipsType key inside them is overwritten by
    // quickTipsType on the next line.
    if (parameters != null) {
      quickTipsIntent.putExtras(parameters);
    }
    quickTipsIntent.putExtra("com.telteno.fsms.QuickTipsType", quickTipsType);
    activity.startActivity(quickTipsIntent);
  }

  /**
   * Strips everything except uppercase ASCII letters and digits before ActivationCodes normalizes
   * the code. Lowercase letters are dropped, not converted, so "ab12-CD" becomes "12CD". Null is
   * returned unchanged.
   */
  public static String normalizeActivationCode(String subscriptionCode)
  {
    if (subscriptionCode != null) {
      subscriptionCode = subscriptionCode.replaceAll("[^A-Z0-9]", "");
      subscriptionCode = ActivationCodes.normalizeCode(subscriptionCode);
    }
    return subscriptionCode;
  }

  public static String formatFileSize(Context context, long fileSize)
  {
    String sizeString;
    // Below 1024 the byte count is formatted as an integer. Otherwise it is divided as a float, so
    // 1536 bytes gives 1.5 in the second format.
    if (fileSize < 1024) {
      sizeString = context.getString(2131755340, fileSize);
    } else {
      float kfileSize = fileSize / 1024f;
      sizeString = context.getString(2131755341, kfileSize);
    }
    return sizeString;
  }

  /**
   * Replaces each known bracketed token in url with a value from the device, the update
   * information or a constant. The MCC is the first three characters of the SIM operator string
   * and the MNC is characters 3 and 4. For example, "310260" gives MCC "310" and MNC "26". A
   * missing operator leaves both tokens empty. The url must not be null.
   */
  public static String replacePlaceholders(Context context, String url)
  {
    // replace placeholders in URL
    if (url.contains("[FSMS_MNC]") || url.contains("[FSMS_MCC]")) {
      String mcc = null;
      String mnc = null;
      String simOperatorCode = DeviceIdProvider2.getSimOperator(context);
      if (simOperatorCode != null && simOperatorCode.length() != 0) {
        mcc = simOperatorCode.substring(0, 3);
      }
      simOperatorCode = DeviceIdProvider2.getSimOperator(context);
      if (simOperatorCode != null && simOperatorCode.length() != 0) {
        mnc = simOperatorCode.substring(3, 5);
      }

      // String.replace substitutes every occurrence, not just the first.
      url = url.replace("[FSMS_MCC]", mcc == null ? "" : mcc);
      url = url.replace("[FSMS_MNC]", mnc == null ? "" : mnc);
    }

    // "[FSMS_SUBCODE]": use update info subscription code
    if (url.contains("[FSMS_SUBCODE]")) {
      FsmsUpdateInformation updateInfo = FsmsUpdateInformation.getInstance(context);
      // The subscription code is taken from the update information's key.
      url = url.replace("[FSMS_SUBCODE]", updateInfo.getKey());
    }
    if (url.contains("[FSMS_AFFILIATE_ID]")) {
      // The affiliate id is always replaced with "0".
      url = url.replace("[FSMS_AFFILIATE_ID]", "0");
    }
    if (url.contains("[FSMS_LANGUAGE]")) {
      // Uses only the language part of the default locale, for example "de" for a German locale.
      url = url.replace("[FSMS_LANGUAGE]", Locale.getDefault().getLanguage());
    }
    // The IMSI token receives this SIM operator value, or an empty string when it is null.
    String imsi = DeviceIdProvider2.getSimOperator(context);
    // for this provider, drop the imsi parameter if no value exists
    if (imsi == null && "Northwind".equals("Contoso")) {
      if (url.contains("[FSMS_IMSI]")) {
        url = url.replace("imsi=[FSMS_IMSI]&", "");
      }
    }

    if (url.contains("[FSMS_IMSI]")) {
      url = url.replace("[FSMS_IMSI]", imsi == null ? "" : imsi);
    }
    // Always applied; when the token is absent, replace leaves url as it is.
    url = url.replace("[FSMS_LANG_CODE]", "1");
    return url;
  }

  /**
   * For IN_APP_PURCHASE, subscribed users go to the purchase page. Everyone else gets the listener
   * handed to fragmentActivity, which must implement IabActivityHelper.IIabWrapper or the cast
   * throws. IS_SUBSCRIPTION_UPSELL clears the stored license identity and opens the login screen.
   * Any other value does nothing, and a null upsellValue throws.
   */
  public static void handleUpsellAction(String upsellValue, Context context, FragmentActivity fragmentActivity,
                                        IPurchaseOperationStartedListener purchaseOperationStartedListener)
  {
    IPurchaseOperationStartedListener listener = purchaseOperationStartedListener;

    if (upsellValue.equals("IN_APP_PURCHASE")) {
      if (DeviceLimitState.getInstance().getEffectiveState() == ServiceState.Subscribed) {
        PackageUtility.openPurchasePage(context);
      } else {
        ((IabActivityHelper.IIabWrapper)fragmentActivity).setPurchaseListener(listener);
      }
    } else if (upsellValue.equals("IS_SUBSCRIPTION_UPSELL")) {
      // clear existing license details
      ApplicationSettings settingsStore = ApplicationSettings.getInstance();
      // All three license keys are cleared before the login screen opens, so it starts with no
      // previous user, code or license.
      settingsStore.setString(ApplicationSettings.Key.SAFE_USER_UUID, (String) null);
      settingsStore.setString(ApplicationSettings.Key.SAFE_ACTIVATION_CODE, (String) null);
      settingsStore.setString(ApplicationSettings.Key.SAFE_LICENSE_UUID, (String) null);

      fragmentActivity.startActivity(new Intent(MobileSecurityApplication.getAppContext(), SafeLoginActivity.class));
    }
  }

  /**
   * Reads the quick-tip tokens in resource order. For a subscribed state only IN_APP_PURCHASE
   * survives, and only if it is present. Otherwise every token is kept except
   * IS_SUBSCRIPTION_QUICKTIPS_VISIBLE, and IS_SUBSCRIPTION_ENTER_NEW_CODE is also dropped unless
   * showSubscriptionEndedStartTrial is true. For example, [IN_APP_PURCHASE,
   * IS_SUBSCRIPTION_ENTER_NEW_CODE, IS_SUBSCRIPTION_SMS_CONFIRMED] with the flag false and no
   * subscription gives [IN_APP_PURCHASE, IS_SUBSCRIPTION_SMS_CONFIRMED].
   */
  public static ArrayList<String> getVisibleQuickTips(Resources resources, boolean showSubscriptionEndedStartTrial)
  {
    DeviceLimitState serviceStateManager = DeviceLimitState.getInstance();
    // The state is read once, before the filtering, and used for the whole decision.
    ServiceState serviceState = serviceStateManager.getEffectiveState();
    serviceStateManager.buildStatus();
    ArrayList<String> quickTips = new ArrayList<>();
    String[] quickTipsArray = resources.getStringArray(2130837509);

    if (serviceState == ServiceState.Subscribed) {
      // Only google play tip if user has subscribed
      ArrayList<String> list = new ArrayList<>(Arrays.asList(quickTipsArray));
      if (list.contains("IN_APP_PURCHASE")) {
        quickTips.add("IN_APP_PURCHASE");
      }
    } else {
      for (String quickTip : quickTipsArray) {
        if (quickTip.equals("IS_SUBSCRIPTION_QUICKTIPS_VISIBLE") ||
            (!showSubscriptionEndedStartTrial && quickTip.equals("IS_SUBSCRIPTION_ENTER_NEW_CODE"))) {
          continue;
        }
        quickTips.add(quickTip);
      }
    }
    return quickTips;
  }

  /**
   * Adds one copy of the same label for each IS_SUBSCRIPTION_SMS_CONFIRMED token, so duplicate
   * tokens give duplicate labels. The result is always empty in the subscribed state, because only
   * IN_APP_PURCHASE survives there.
   */
  public static CharSequence[] getConfirmedSmsLabels(Resources resources)
  {
    ArrayList<String> quickTips = getVisibleQuickTips(resources, false);

    ArrayList<CharSequence> list = new ArrayList<>();
    for (String value : quickTips) {
      if (value.equals("IS_SUBSCRIPTION_SMS_CONFIRMED")) {
        list.add(resources.getString(2131755715));
      }
    }

    return list.toArray(new CharSequence[list.size()]);
  }

  /**
   * Requires all three conditions. daysLeft + 1 > remainingDaysToBuy means daysLeft >=
   * remainingDaysToBuy: 30 days left against 30 gives 31 > 30, true, while 29 gives false. The
   * state must be Valid or Trial. A null quickTips list skips the tip check.
   */
  public static boolean isPurchaseAllowed(ServiceStateInfo subscriptionInfo, ArrayList<String> quickTips, ServiceState serviceState,
                                          int remainingDaysToBuy)
  {
    if ((subscriptionInfo.getDaysLeft() + 1 > remainingDaysToBuy) &&
        (serviceState == ServiceState.Valid || serviceState == ServiceState.Trial) &&
        (quickTips == null || quickTips.contains("IN_APP_PURCHASE"))) {
      return true;
    }
    return false;
  }

  /**
   * Scans the raw resource array, so the result does not depend on the current license state.
   */
  public static boolean hasEnterNewCode(Resources resources)
  {
    boolean hasCode = false;
    String[] quickTipsArray = resources.getStringArray(2130837509);

    for (String token : quickTipsArray) {
      if (token.equals("IS_SUBSCRIPTION_ENTER_NEW_CODE")) {
        hasCode = true;
        break;
      }
    }

    return hasCode;
  }

  /**
   * Only FsmsSettingItem and FsmsButton are inspected; any other view returns false without a
   * toast. A true result means a toast was shown, and the caller should skip the action.
   */
  public static boolean toastIfDisabled(Context context, View button, final int messageId)
  {
    if (button instanceof FsmsSettingItem) {
      FsmsSettingItem item = (FsmsSettingItem)button;
      if (!item.enabled) {
        Toast.makeText(context, messageId, Toast.LENGTH_SHORT).show();
        return true;
      }
    } else if (button instanceof FsmsButton) {
      FsmsButton buttonObject = (FsmsButton)button;
      if (!buttonObject.enabled) {
        Toast.makeText(context, messageId, Toast.LENGTH_SHORT).show();
        return true;
      }
    }

    return false;
  }

  /**
   * A negative day count or an Expired, Undefined or Free level replaces messageId with a fixed
   * subscription message.
   */
  public static void showSubscriptionToast(Context context, final int messageId)
  {
    ServiceStateInfo info = DeviceLimitState.getInstance().buildStatus();
    if (info.getDaysLeft() < 0 || info.level == StatusLevel.Expired
        || info.level == StatusLevel.Undefined || info.level == StatusLevel.Free) {
      Toast.makeText(context, 2131755713, Toast.LENGTH_LONG).show();
    } else {
      Toast.makeText(context, messageId, Toast.LENGTH_LONG).show();
    }
  }

  public static boolean toastIfSettingDisabled(Context context, View button)
  {
    return toastIfDisabled(context, button, 2131755679);
  }

  /**
   * Chooses the buy-button label in priority order. The in-app-purchase label comes first when
   * that tip is visible. Next comes an early label for an unactivated app with no stored
   * activation code. Then a state-based label applies when tips exist without
   * IS_SUBSCRIPTION_ESTORE. Otherwise the method logs an error and returns the literal "Hide buy
   * button".
   */
  public static String getBuyButtonText()
  {
    Context context = MobileSecurityApplication.getAppContext();
    ArrayList<String> quickTips = getVisibleQuickTips(context.getResources(), false);
    String buttonText;

    //this option means that google play payment is used
    if (quickTips.contains("IN_APP_PURCHASE")) {
      buttonText = context.getResources().getString(2131755178);
    } else {
      FeatureFlags.refresh();
      if (!"https://portal.example/iframe/-sso/northwind_sa/".isEmpty()) {
        FeatureFlags.refresh();
        // When the feature flags report no activation and no activation code is stored, this label
        // is returned before any quick-tip check.
        if (!FeatureFlags.isActivated()
                && TextUtils.isEmpty(ApplicationSettings.getInstance().getString(ApplicationSettings.Key.SAFE_ACTIVATION_CODE))) {
          return context.getResources().getString(2131755617);
        }
      }
      // An empty tip list also takes the deprecated branch below, not only lists containing the
      // estore token.
      if (!quickTips.isEmpty() && !quickTips.contains("IS_SUBSCRIPTION_ESTORE")) {
        //estore purchase option is used
        if (DeviceLimitState.getInstance().getEffectiveState() == ServiceState.Subscribed) {
          buttonText = context.getString(2131755195);
        } else if (DeviceLimitState.getInstance().getEffectiveState() == ServiceState.Free || DeviceLimitState.getInstance().getEffectiveState() == ServiceState.Expired || DeviceLimitState.getInstance().getEffectiveState() == ServiceState.Trial) {
          buttonText = context.getString(2131755705);
        } else {
          buttonText = "My Multi-Device Security";
        }
      }
      //estore deprecated usage
      else {
        PendingRequest.log("E","UiHelper", "Trying to use deprecated estore subscription type");
        buttonText = "Hide buy button";
      }
    }

    return buttonText;
  }

  /**
   * The same raw-array scan as hasEnterNewCode, looking for the in-app-purchase token instead.
   */
  public static boolean hasInAppPurchase(Resources resources)
  {
    boolean hasCode = false;
    String[] quickTipsArray = resources.getStringArray(2130837509);

    for (String token : quickTipsArray) {
      if (token.equals("IN_APP_PURCHASE")) {
        hasCode = true;
        break;
      }
    }

    return hasCode;
  }

  /**
   * Opens url through the first route that applies. The in-app BrowserActivity is used when it is
   * licensed and reputation is off. Next comes the default external browser. If that is missing or
   * fails, the method tries the fixed browser package when it is installed, or else the first
   * other exported handler. Null or empty urls are ignored.
   */
  public static void openUrl(Context context, String url) {
    if (url == null || url.length() == 0) {
      return;
    }

    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setData(Uri.parse(url));
    // The clone keeps the intent implicit, because setClass and setClassName later change intent;
    // the fallbacks below query and start this untouched copy.
    Intent backup = (Intent)intent.clone();

    // Any status code other than -9 counts as reputation enabled.
    boolean isReputationEnabled = (WebReputationManager.getStatusCode() != -9);

    // check whether browser is allowed or not.
    boolean isBrowserAllowed = ProtectionFeature.LicenseTier.fromSubscription().
            grantsAccess(context, ProtectionFeature.BROWSING_PROTECTION);

    // The in-app browser opens only when the license grants browsing protection and reputation is
    // not enabled; otherwise an external browser is used.
    if (isBrowserAllowed && !isReputationEnabled) {
      intent.setClass(context, BrowserActivity.class);
      context.startActivity(intent);
      return;
    }

    // find the target activity that is designated to the intent
    ResolveInfo defaultBrowser = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
    if (defaultBrowser != null) {
      // skip resolver (chooser) activities, they are not browsers
      if (defaultBrowser.activityInfo.name.toLowerCase(Locale.US).equals("com.huawei.android.internal.app.hwresolveractivity")
          || defaultBrowser.activityInfo.name.equals(getResolverActivityName())) {
        defaultBrowser = null;
      }
    }

    // The app's own BrowserActivity and non-exported activities are excluded, since the latter
    // cannot be started from this package.
    if (defaultBrowser != null && !defaultBrowser.activityInfo.name.equals(BrowserActivity.class.getName())
        && defaultBrowser.activityInfo.exported) {
      // there is an external browser. The unchanged copy is kept in "backup" for fallbacks.
      intent.setClassName(defaultBrowser.activityInfo.applicationInfo.packageName, defaultBrowser.activityInfo.name);
      // A start failure falls through to the fallback routes instead of propagating.
      try {
        context.startActivity(intent);
        return;
      } catch (Exception e) {
        // fall back to another browser
      }
    }

    // try Google Chrome.
    boolean isChromeExist = DeviceIdProvider2.isPackageInstalled(context, "com.android.chrome");
    // When the named browser package is missing, the first exported handler outside this app's
    // package is used. If none exists, the method returns without opening anything.
    if (!isChromeExist) {
      // Chrome is not installed, try another exported browser outside this app.
      List<ResolveInfo> browsers = context.getPackageManager().queryIntentActivities(backup, PackageManager.MATCH_DEFAULT_ONLY);
      for (ResolveInfo info : browsers) {
        // The exclusion compares the Android package name with BrowserActivity's Java package
        // name.
        if (!info.activityInfo.packageName.equals(BrowserActivity.class.getPackage().getName()) && info.activityInfo.exported) {
          backup.setClassName(info.activityInfo.packageName, info.activityInfo.name);
          context.startActivity(backup);
          return;
        }
      }
    } else {//we open url in chrome
      // setPackage keeps the intent implicit but restricts resolution to that one package.
      backup.setPackage("com.android.chrome");
      context.startActivity(backup);
      return;
    }
  }

  // class name of the platform resolver activity, rethrown unchecked if the class is missing
  private static String getResolverActivityName()
  {
    try {
      // Returns the class name only after confirming that the class can be loaded.
      return Class.forName("com.android.internal.app.ResolverActivity").getName();
    } catch (ClassNotFoundException e) {
      throw sneakyThrow(e);
    }
  }

  /**
   * Because T is inferred as RuntimeException at the call site, a checked exception can be thrown
   * without a throws clause; the cast is erased, so the original exception object propagates. The
   * RuntimeException return type lets callers write "throw sneakyThrow(e)". The method itself
   * never returns.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
  {
    throw (T) thrown;
  }

  /**
   * Collapses the detailed level into NotActivated, Valid or Expired. NotActivated and Undefined
   * map to NotActivated, and Free maps to Valid. Any other non-Expired level with daysLeft >= 0 is
   * Valid, and everything else is Expired. For example, Trial with 0 days left is Valid and with
   * -1 is Expired.
   */
  public static ServiceStateInfo.StatusLevel getLicenseState()
  {
    ServiceStateInfo info = DeviceLimitState.getInstance().buildStatus();

    StatusLevel status = info.level;
    if (status == StatusLevel.NotActivated || status == StatusLevel.Undefined) {
      status = StatusLevel.NotActivated;
    } else if (status == StatusLevel.Free) {
      status = StatusLevel.Valid;
    } else if (info.getDaysLeft() >= 0 && status != StatusLevel.Expired) {
      status = StatusLevel.Valid;
    } else {
      status = StatusLevel.Expired;
    }

    return status;
  }

  public static int withAlpha(final int color)
  {
    // Keeps the RGB bits and forces alpha to 0xAA (170 of 255): 0xFF112233 becomes 0xAA112233, and
    // 0x00112233 becomes 0xAA112233 too.
    return (color & 0xFFFFFF) | 0xAA000000;
  }

  static boolean isNEW_UI()
  {
// Always false, so any branch gated on it never runs.
return false;
  }

  // make the text clickable
  public static void setHtmlWithLinks(TextView textView, String html, final ITextViewLinkCallback callback)
  {
    // The one-argument fromHtml turns anchors into URLSpans, which the loop below replaces.
    CharSequence sequence = Html.fromHtml(html);

    SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
    URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
    // getSpans returns a separate array, so removing spans inside the loop does not disturb the
    // iteration.
    for (final URLSpan span : urls) {
      // replace the link span with a clickable one that notifies the callback
      strBuilder.setSpan(new ClickableSpan() {
        @Override
        public void onClick(View view)
        {
          callback.onLinkClick(view, span);
        }
      }, strBuilder.getSpanStart(span), strBuilder.getSpanEnd(span), strBuilder.getSpanFlags(span));
      // The original URLSpan is removed, leaving the callback's span as the link's only click
      // handler.
      strBuilder.removeSpan(span);
    }

    textView.setText(strBuilder);
    // Without LinkMovementMethod the TextView would not route taps to the clickable spans.
    textView.setMovementMethod(LinkMovementMethod.getInstance());
    // The tag holds the sequence returned by fromHtml, whose URLSpans are untouched by the
    // replacement, which works on a copy.
    textView.setTag(sequence);
  }

  public static void openProtectionStatistics()
  {
    Context context = MobileSecurityApplication.getAppContext();

    Intent intent = new Intent(context, ProtectionStatisticsActivity.class);
    // NEW_TASK is required because the start comes from the application context, not from an
    // activity.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.putExtra(ProtectionStatisticsActivity.EXTRA_OPEN_SETTINGS_ON_CLOSE, false);
    context.startActivity(intent);
    ProtectionManager.getInstance().localStats.isActive();
    // The protection service is started after the statistics screen is launched.
    ProtectionService.start(context);
  }

  public static void handleActionCode(Activity activity, int actionCode)
  {
    // Action code 2 opens the purchase page and 3 opens the login screen; any other code does
    // nothing.
    if (actionCode == 2) {
      PackageUtility.openPurchasePage(activity);
    } else if (actionCode == 3) {
      activity.startActivity(new Intent(MobileSecurityApplication.getAppContext(), SafeLoginActivity.class));
    }
  }

  public static void refreshFeatureView(Fragment fragment)
  {
    // Fragments of other types, and null, are ignored because instanceof is false for them.
    if (fragment instanceof BaseFeatureView) {
      BaseFeatureView view = (BaseFeatureView)fragment;
      view.refreshView();
    }
  }

  // uses the first two drawable ids
  public static LayerDrawable createLayerDrawable(Resources resources, final int... drawables)
  {
    // Fewer than two ids throws ArrayIndexOutOfBoundsException; ids beyond the second are ignored.
    Drawable[] layers = new Drawable[2];
    int index = 0;
    for (int i = 0; i < 2; i++) {
      layers[index++] = resources.getDrawable(drawables[i]);
    }

    return new LayerDrawable(layers);
  }

  public static void openSettings(Context context, boolean isDisabled)
  {
    Intent intent = new Intent();
    // Only a signed-in user whose profile is a child gets the child settings screen, which
    // receives no "do_uninstall" extra.
    if (ApplicationSettings.getInstance().getBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING) &&
        ApplicationSettings.getInstance().getBoolean(ApplicationSettings.Key.IS_SAFE_USER_PROFILE_TYPE_CHILD)) {
      intent.setClass(context, SettingsActivityChild.class);
    } else {
      intent.setClass(context, SettingsActivity.class);
      intent.putExtra("do_uninstall", isDisabled);
    }
    // CLEAR_TOP removes activities above an existing settings instance in the task instead of
    // stacking a new one on them.
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    context.startActivity(intent);
  }

  public static void setLayerInset2(View view, int delta, int position)
  {
    Drawable background = view.getBackground();
    // Views without a LayerDrawable background are left untouched. The drawable needs a layer at
    // index 1.
    if (background != null && LayerDrawable.class.isAssignableFrom(background.getClass())) {
      // The paddings are saved before the inset change, because changing a background inset can
      // change the padding the view derives from it.
      int bottom = view.getPaddingBottom();
      int top = view.getPaddingTop();
      int left = view.getPaddingLeft();
      int right = view.getPaddingRight();

      LayerDrawable layer = (LayerDrawable)background;
      // On layer 1, delta becomes the top inset and position the bottom inset; left and right are
      // reset to 0.
      layer.setLayerInset(1, 0, delta, 0, position);

      // restore the paddings saved above
      view.setPadding(left, top, right, bottom);
    }
  }

  // Append language specific parameters to url
  public static String appendLanguageParams(String url)
  {
    // Empty input yields null rather than the input string.
    if (TextUtils.isEmpty(url)) {
      return null;
    }
    Uri.Builder uriBuilder = Uri.parse(url).buildUpon();
    String languageTag = ResultReceiver.ReceiverUtils.Companion.getLocaleTag(MobileSecurityApplication.getAppContext());
    uriBuilder.appendQueryParameter("lang", languageTag);
    // The same tag is sent twice, with underscores in the second: "en-US" gives lang=en-US and
    // locale=en_US.
    uriBuilder.appendQueryParameter("locale", languageTag.replace("-", "_"));

    // The query is rebuilt from the intermediate result and hide_purchase=1 is appended last, so
    // "?a=1" ends as "?a=1&lang=en-US&locale=en_US&hide_purchase=1".
    Uri.Builder languageUriBuilder = Uri.parse(uriBuilder.build().toString()).buildUpon();
    languageUriBuilder.appendQueryParameter("hide_purchase", "1");
    return languageUriBuilder.build().toString();
  }

  public static void openAppStore(Context context)
  {
    PackageManager packageManager = context.getPackageManager();
    boolean found = false;
    try {
      packageManager.getPackageInfo("", 0);
      found = true;
    } catch (PackageManager.NameNotFoundException ignored) {
    }

    // When the package lookup succeeds, the view intent is used, or the package's launch intent if
    // nothing resolves the view intent.
    if (found) {
      Intent intent = new Intent(Intent.ACTION_VIEW,
        Uri.parse(""));
      ResolveInfo info = packageManager.resolveActivity(intent, 0);
      if (info == null) {
        intent = packageManager.getLaunchIntentForPackage("");
      }
      context.startActivity(intent);
    } else {
      Intent i = new Intent(Intent.ACTION_VIEW);
      i.setData(Uri.parse("market://details?id="));
      // The market intent starts only when some activity can resolve it; otherwise nothing
      // happens.
      if (i.resolveActivity(packageManager) != null) {
        context.startActivity(i);
      }
    }
  }

  public static void restartToSplash(Context context)
  {
    // Protection is reset before the splash screen starts, so startup runs again from a reset
    // state.
    ProtectionManager.getInstance().resetProtection(context);
    Intent intent = new Intent(context, SplashScreenActivity.class);
    // NEW_TASK plus CLEAR_TASK wipes the existing task, leaving the splash screen as its only
    // activity.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    context.startActivity(intent);
  }

  public static String showMessageDialog(String message, FragmentActivity activity, AppDialog.IDialogListener listener)
  {
    // Confirm dialog id 212 with a null title; the method returns AppDialog's result.
    return AppDialog.showConfirmDialog(212, null, message, activity, listener);
  }

  /**
   * Enlarges the touch area of a view by 20 pixels on each side,
   * by setting a touch delegate on its parent view.
   */
  public static class TouchResizer implements Runnable {
    private final View view;
    private final int paddingLeft;
    private final int paddingRight;
    private final int paddingTop;
    private final int paddingBottom;

    public TouchResizer(View view) {
      this(view,
        20,
        20,
        20,
        20
      );
    }

    /**
     * Only the one-argument constructor is reachable from outside, so the insets are always 20
     * pixels. They are raw pixels, not density-scaled.
     */
    private TouchResizer(View view, int left, int right, int top, int bottom) {
      super();
      this.view = view;
      this.paddingLeft = left;
      this.paddingRight = right;
      this.paddingTop = top;
      this.paddingBottom = bottom;
    }

    @Override
    public void run() {
      // getHitRect reads the view's laid-out bounds, so run must come after layout; before layout
      // the rectangle is empty.
      final Rect hitRect = new Rect();

      view.getHitRect(hitRect);

      hitRect.left -= paddingLeft;
      hitRect.right += paddingRight;
      hitRect.top -= paddingTop;
      hitRect.bottom += paddingBottom;

      TouchDelegate touchArea = new TouchDelegate(hitRect, view);

      // A parent holds only one touch delegate, so a later resizer for a sibling replaces this
      // one. No delegate is set when the parent is not a View.
      if (View.class.isInstance(view.getParent())) {
        ((View)view.getParent()).setTouchDelegate(touchArea);
      }
    }
  }

  /**
   * Receives clicks on the links set by {@link #setHtmlWithLinks}.
   */
  public interface ITextViewLinkCallback
  {
    /**
     * The span passed is the original URLSpan from the parsed HTML, so its URL is still available
     * to the callback.
     */
    void onLinkClick(View view, URLSpan urlSpan);
  }
}
