/*
 * Tests the subscription flows against local servers. A new LicenceServer runs for each test, its
 * address goes into the update_server_url property, and its recorded queries are inspected.
 * Purchases use a StoreServer plus a PlayStore placed in BillingHelper.store. The tests cover key
 * entry on the upgrade page and the welcome screen, the updater service, the web sign-in pages,
 * logging out under parental control, buying through the store, and prompts hosted by full-screen
 * activities. Results are handed back to screens with receiveResult.
 */
package com.telteno.ms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.DialogFragment;

import com.telteno.ms.AppState;
import com.telteno.ms.R;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.ui.pagenavigation.IPageNavigator.PageType;
import com.telteno.updater.UpdaterService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import local.LicenceServer;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Created anew for each test. Its queries list holds every request the app sent, in order.
     */
    private LicenceServer licences;

    @Before
    public void start() throws Exception {
        AppState.restartScreens();
        // The EULA is marked as accepted so that every screen in these tests opens in the accepted
        // state.
        ApplicationSettings.getInstance().put(ApplicationSettings.Key.IS_INITIAL_EULA_ACCEPTED, true);
        licences = new LicenceServer();
        // The property is set from the running server's address. stop clears it and closes the
        // server, so each test talks to its own server.
        System.setProperty("update_server_url", licences.url());
    }

    @After
    public void stop() {
        System.clearProperty("update_server_url");
        licences.close();
        AppState.clearLicence();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog dialog(MainActivity main, String tag) {
        idle();
        // Idles first so the dialog fragment's transaction is committed. The lookup is cast
        // without a check, so a missing tag throws instead of returning null.
        return (AlertDialog) ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** With a free licence, the Finder page, which the licence doesn't grant, is the upgrade page. */
    private MainActivity upgradePage() {
        // A Free licence is stored, valid for 2,592,000,000 ms (30 days). MainActivity receives
        // the page as the PageType ordinal in the pagetype extra.
        AppState.storeLicence(com.telteno.ms.settings.ServiceState.Free, System.currentTimeMillis() + 30L * 24 * 3600 * 1000);
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(context, MainActivity.class).putExtra("pagetype", PageType.FINDER.ordinal())).setup().get();
        idle();
        return main;
    }

    @Test
    public void aCodeEnteredOnTheUpgradePageIsSentAndTheServersRefusalShown() throws Exception {
        MainActivity main = upgradePage();
        main.findViewById(R.id.bottom_upgrade_button).performClick();
        AlertDialog editor = dialog(main, "upgradeFrag.editor_dialog");
        // The code is typed into AppDialog's static inputField, the field the editor dialog reads.
        // Confirming then starts UpdateHelperActivity for a result with request code 127.
        AppDialog.inputField.setText("abcd-efgh-jklm");
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult update = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(UpdateHelperActivity.class.getName(), update.intent.getComponent().getClassName());
        assertEquals(127, update.requestCode);

        // The helper is built from the exact intent MainActivity started and runs until it
        // finishes, after sending one query to the licence server. Its result code, -19 here, is
        // passed back to MainActivity, which then shows the error dialog.
        ActivityController<UpdateHelperActivity> helper = Robolectric.buildActivity(UpdateHelperActivity.class, update.intent).setup();
        AppState.waitFor(() -> helper.get().isFinishing());
        assertEquals(1, licences.queries.size());
        int result = shadowOf(helper.get()).getResultCode();
        assertEquals(-19, result);
        shadowOf(main).receiveResult(update.intent, result, null);
        AlertDialog error = dialog(main, "upgradeFrag.error_dialog");
        assertNotNull(error);
        assertTrue(error.isShowing());
    }

    private static android.view.View codeEntry(WelcomeScreenActivity welcome) {
        idle();
        return welcome.getSupportFragmentManager().findFragmentByTag("welcome.code_entry").requireView();
    }

    @Test
    public void aKeyTypedOnTheWelcomeScreenIsSentAndItsRefusalShownBeforeTheEntryOpensAgain() throws Exception {
        WelcomeScreenActivity welcome = Robolectric.buildActivity(WelcomeScreenActivity.class).setup().get();
        welcome.findViewById(R.id.welcome_start_button).performClick();
        android.view.View entry = codeEntry(welcome);
        android.widget.EditText code = entry.findViewById(R.id.activate_with_code_dialog_code_input);
        android.view.View submit = entry.findViewById(R.id.activate_with_code_dialog_button_positive);
        // A partial code keeps the submit button disabled. For the full code, the key passed to
        // the helper has its dashes removed and its letters upper-cased: "abcd-efgh-jklm" becomes
        // "ABCDEFGHJKLM".
        code.setText("ab12-cd");
        assertFalse(submit.isEnabled());
        code.setText("abcd-efgh-jklm");
        submit.performClick();
        idle();
        ShadowActivity.IntentForResult update = shadowOf(welcome).getNextStartedActivityForResult();
        assertEquals("ABCDEFGHJKLM", update.intent.getStringExtra("updatehelper.subscription_key"));

        ActivityController<UpdateHelperActivity> helper = Robolectric.buildActivity(UpdateHelperActivity.class, update.intent).setup();
        AppState.waitFor(() -> helper.get().isFinishing());
        // The query itself is the assertion message, so a failure shows what was sent.
        assertTrue(licences.queries.get(0), licences.queries.get(0).contains("ABCDEFGHJKLM"));
        shadowOf(welcome).receiveResult(update.intent, shadowOf(helper.get()).getResultCode(), null);
        idle();
        AlertDialog error = (AlertDialog) ((DialogFragment) welcome.getSupportFragmentManager().findFragmentByTag("welcome.error_dialog")).getDialog();
        assertEquals(welcome.getString(R.string.update_error_key_refused), shadowOf(error).getMessage().toString());
        // Dismissing the refusal with its positive button brings the code-entry fragment back on
        // screen.
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(codeEntry(welcome).isShown());
    }

    @Test
    public void theDailyUpdateAsksTheServerAndSchedulesTheNext() throws Exception {
        // an activated installation holds its licence key and id
        com.telteno.ms.settings.FsmsUpdateInformation update = com.telteno.ms.settings.FsmsUpdateInformation.getInstance(context);
        update.put(com.telteno.ms.settings.FsmsUpdateInformation.Field.KEY, "LICENCEKEY12");
        update.put(com.telteno.ms.settings.FsmsUpdateInformation.Field.AVS_ID_CODE, "ID-7");
        Robolectric.buildService(UpdaterService.class,
                new Intent(context, UpdaterService.class).putExtra("com.telteno.updater.UpdaterService.SERVICE_TYPE", 1)).create().startCommand(0, 1);
        // the service works on its own thread; the main looper is left alone
        for (int wait = 0; wait < 200 && !nextUpdateScheduled(); wait++) {
            // The loop waits at most 200 times 50 ms, about 10 seconds, for exactly one query and
            // a scheduled update time in the future.
            Thread.sleep(50);
        }
        assertTrue(nextUpdateScheduled());
        assertTrue(licences.queries.get(0), licences.queries.get(0).contains("KEY=LICENCEKEY12"));
    }

    private boolean nextUpdateScheduled() {
        // Both conditions must hold. A second query also makes this false, so the test expects the
        // service to send a single request.
        return licences.queries.size() == 1 && scheduledUpdate() > System.currentTimeMillis();
    }

    private static long scheduledUpdate() {
        String next = ApplicationSettings.getInstance().getString(ApplicationSettings.Key.SCHEDULED_UPDATE_TIME);
        try {
            // A missing or unparsable time counts as 0, the epoch. That is always in the past, so
            // it reads as nothing scheduled.
            return next == null ? 0 : app.scan.SettingsBase.DATE_FORMAT.get().parse(next).getTime();
        } catch (java.text.ParseException e) {
            return 0;
        }
    }

    /**
     * Lets reflective calls run inside lambdas without checked exceptions. Any failure becomes an
     * AssertionError and fails the test.
     */
    private static Object invoke(java.lang.reflect.Method method, Object target) {
        try {
            return method.invoke(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static android.webkit.WebViewClient client(android.webkit.WebView view) {
        return shadowOf(view).getWebViewClient();
    }

    @Test
    public void theSignInPagesRedirectStoresTheAccountOrCancelsOnAnError() throws Exception {
        // A launcher activity for org.example.game is registered with the package manager, so the
        // app list the page asks for has a known entry.
        android.content.ComponentName game = new android.content.ComponentName("org.example.game", "org.example.game.Main");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(game);
        android.content.IntentFilter launch = new android.content.IntentFilter(Intent.ACTION_MAIN);
        launch.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(game, launch);
        ActivityController<com.telteno.ms.ui.safelogin.SafeLoginActivity> login =
                Robolectric.buildActivity(com.telteno.ms.ui.safelogin.SafeLoginActivity.class).setup();
        android.webkit.WebView page = login.get().findViewById(R.id.safe_login_web_view);
        // the page asks for the installed apps and an icon
        Object apps = shadowOf(page).getJavascriptInterface("RAC");
        java.lang.reflect.Method info = apps.getClass().getMethod("getAppInfo");
        info.setAccessible(true);
        // getAppInfo is polled until it returns non-null. Its text must then contain the game's
        // package as a JSON field.
        AppState.waitFor(() -> invoke(info, apps) != null);
        assertTrue(String.valueOf(invoke(info, apps)).contains("\"package\":\"org.example.game\""));
        java.lang.reflect.Method icon = apps.getClass().getMethod("getAppIcon", String.class, String.class);
        icon.setAccessible(true);
        // getAppIcon replies by evaluating JavaScript in the page: a call to onAppIcon with the
        // package, the label and a data:image URL.
        icon.invoke(apps, "org.example.game", "Game");
        android.webkit.WebView shown = page;
        AppState.waitFor(() -> shadowOf(shown).getLastEvaluatedJavascript() != null);
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().startsWith("onAppIcon(\"org.example.game\",\"Game\",\"data:image"));
        // The redirect address comes from the redirect_url parameter of the URL the page loaded.
        // The test then replays the sign-in service's reply on that same address.
        String redirect = android.net.Uri.parse(shadowOf(page).getLastLoadedUrl()).getQueryParameter("redirect_url");
        // the sign-in service answers with an error: nothing is stored
        assertTrue(client(page).shouldOverrideUrlLoading(page, redirect + "?error_code=403"));
        // The client returned true, meaning it handled the redirect itself. With error_code
        // present, the activity ends with RESULT_CANCELED.
        assertEquals(android.app.Activity.RESULT_CANCELED, shadowOf(login.get()).getResultCode());

        // A second activity is used because the first has already set its result. The successful
        // redirect stores the licence id and the shared secret without dashes, sets the child flag
        // from profile_user_type=CHILD, and ends with RESULT_FIRST_USER.
        login = Robolectric.buildActivity(com.telteno.ms.ui.safelogin.SafeLoginActivity.class).setup();
        page = login.get().findViewById(R.id.safe_login_web_view);
        redirect = android.net.Uri.parse(shadowOf(page).getLastLoadedUrl()).getQueryParameter("redirect_url");
        client(page).shouldOverrideUrlLoading(page, redirect
                + "?user_uuid=u-1&license_uuid=l-1&shared_secret=ABCD-EFGH-JKLM&profile_user_type=CHILD&device_name=Tablet");
        assertEquals(android.app.Activity.RESULT_FIRST_USER, shadowOf(login.get()).getResultCode());
        ApplicationSettings settings = ApplicationSettings.getInstance();
        assertEquals("l-1", settings.getString(ApplicationSettings.Key.SAFE_LICENSE_UUID));
        assertEquals("ABCDEFGHJKLM", settings.getString(ApplicationSettings.Key.SAFE_ACTIVATION_CODE));
        assertTrue(settings.getBoolean(ApplicationSettings.Key.IS_SAFE_USER_PROFILE_TYPE_CHILD));
    }

    @Test
    public void theWebSignInCatchesTheSubscriptionCodeFromItsIntentAddress() throws Exception {
        CleverBridgeLoginActivity signIn = Robolectric.buildActivity(CleverBridgeLoginActivity.class,
                new Intent(context, CleverBridgeLoginActivity.class).setData(android.net.Uri.parse("file:///android_asset/signin.html"))).setup().get();
        // The activity creates the WebView itself and adds it as the first child of web_container.
        android.webkit.WebView page = (android.webkit.WebView) ((android.view.ViewGroup) signIn.findViewById(R.id.web_container)).getChildAt(0);
        assertEquals("file:///android_asset/signin.html", shadowOf(page).getLastLoadedUrl());
        client(page).onPageFinished(page, "file:///android_asset/signin.html");
        // An intent: URL with a SUBSCRIPTION_CODE string extra is passed to onPageStarted after
        // the page has finished. Idling the main looper for two seconds runs delayed work, after
        // which the code is stored without dashes and WelcomeScreenActivity is started.
        client(page).onPageStarted(page, "intent:#Intent;action=com.telteno.ms.ACTION_LAUNCH;S.SUBSCRIPTION_CODE=ABCD-EFGH-JKLM;end", null);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals("ABCDEFGHJKLM", ApplicationSettings.getInstance().getString(ApplicationSettings.Key.SAFE_ACTIVATION_CODE));
        assertEquals(WelcomeScreenActivity.class.getName(), shadowOf(signIn).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void underParentalControlLoggingOutTakesTheSecurityCodeThenResetsProtection() {
        // Parental control is turned on with master password 2468, which is entered again in the
        // code dialog. A second dialog's proceed button then leads to SplashScreenActivity.
        AppState.storeLicence(com.telteno.ms.settings.ServiceState.Trial, System.currentTimeMillis() + 30L * 24 * 3600 * 1000);
        shadowOf((android.app.admin.DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(
                new android.content.ComponentName(context, com.telteno.antitheft.receiver.OnDeviceAdminActionReceiver.class));
        com.telteno.ms.settings.FSMSPasswordUtility.setMasterPassword("2468", null);
        com.telteno.parentalcontrol.ParentalControlSettings.getInstance().setParentalControlEnabled(true);
        AccountDetailsActivity account = Robolectric.buildActivity(AccountDetailsActivity.class).setup().get();
        account.findViewById(R.id.account_details_log_out).performClick();
        idle();
        android.view.View code = account.getSupportFragmentManager().findFragmentByTag("kjhrf9g54safdyf").requireView();
        ((android.widget.EditText) code.findViewById(R.id.et_security_code)).setText("2468");
        code.findViewById(R.id.btn_ok).performClick();
        idle();
        account.getSupportFragmentManager().findFragmentByTag("fdsa6jhg457645").requireView().findViewById(R.id.btn_proceed).performClick();
        idle();
        assertEquals(SplashScreenActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void buyingWithoutPlayBillingBuysNothingAndGivesTheButtonsBack() throws Exception {
        MainActivity main = upgradePage();
        android.view.View buy = main.findViewById(R.id.bottom_buy_button);
        buy.performClick();
        // the store, or the sign-in page
        shadowOf(dialog(main, "upgradeFrag.purchase_type")).clickOnItem(0);
        // The first item of the purchase-type dialog is taken. The purchase fragment still
        // appears, the buy button is enabled again, and the effective state stays Free.
        AppState.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(app.scan.PurchaseFragment.class.getSimpleName()) != null);
        AppState.waitFor(buy::isEnabled);
        assertEquals(com.telteno.ms.settings.ServiceState.Free, app.scan.DeviceLimitState.getInstance().getEffectiveState());
    }

    @Test
    public void anOwnedSubscriptionThePurchaseServerKnowsFetchesTheLicenceAndAnUnknownOneIsRefused() throws Exception {
        try (local.StoreServer server = new local.StoreServer()) {
            // The server sells msec_12m and records the receipt with one signature. The first
            // PlayStore owns that receipt with a different signature, so the purchase ends in the
            // iab_dialog_error dialog.
            server.sell("msec_12m", "12");
            String receipt = "{\"productId\":\"msec_12m\",\"developerPayload\":\"\"}";
            server.record(receipt, "c2lnbmVk");
            System.setProperty("purchase_server_url", server.url());
            local.PlayStore store = new local.PlayStore();
            app.scan.BillingHelper.store = store;
            store.own("subs", "msec_12m", "token-1", receipt, "Zm9yZ2Vk");
            MainActivity refused = buyFromTheStore();
            AppState.waitFor(() -> refused.getSupportFragmentManager().findFragmentByTag("iab_dialog_error") != null);

            // The screens are reset, and a new store owns the receipt with the signature the
            // server recorded. Now no error dialog appears, and the scheduled update lands within
            // 5 seconds of the current time.
            AppState.restartScreens();
            store = new local.PlayStore();
            app.scan.BillingHelper.store = store;
            store.own("subs", "msec_12m", "token-1", receipt, "c2lnbmVk");
            MainActivity bought = buyFromTheStore();
            // the licence update runs now
            AppState.waitFor(() -> Math.abs(scheduledUpdate() - System.currentTimeMillis()) < 5000);
            assertEquals(null, bought.getSupportFragmentManager().findFragmentByTag("iab_dialog_error"));
        } finally {
            app.scan.BillingHelper.store = null;
            System.clearProperty("purchase_server_url");
        }
    }

    /** Taps "buy" on the upgrade page and picks the store. */
    private MainActivity buyFromTheStore() throws Exception {
        MainActivity main = upgradePage();
        android.view.View buy = main.findViewById(R.id.bottom_buy_button);
        buy.performClick();
        shadowOf(dialog(main, "upgradeFrag.purchase_type")).clickOnItem(0);
        AppState.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(app.scan.PurchaseFragment.class.getSimpleName()) != null);
        return main;
    }

    /** Opens a screen that hosts one dialog, taps the dialog's button and returns what the screen started; the screen has closed. */
    private static Intent tapHostedDialog(Class<? extends BaseFullScreenActivity> host, String tag, int button) {
        // Building the host and idling commits its dialog fragment. The button is found under the
        // tag and tapped, and the started intent is read from the application's shadow.
        BaseFullScreenActivity screen = Robolectric.buildActivity(host).setup().get();
        idle();
        screen.getSupportFragmentManager().findFragmentByTag(tag).requireView().findViewById(button).performClick();
        idle();
        assertTrue(screen.isFinishing());
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void thePromptsOfTheSidegradeAndTheSignInOpenTheirPagesAndClose() {
        // The sidegrade confirm button opens an ACTION_VIEW intent and stores sidegrade_clicked in
        // the activation_state preferences. The sign-in prompt's first button starts
        // SafeLoginActivity.
        assertEquals(Intent.ACTION_VIEW, tapHostedDialog(SidegradePromoActivity.class, "sidegradepromo.dialog", R.id.sidegrade_promo_confirm_button).getAction());
        // the click is recorded
        assertTrue(context.getSharedPreferences("activation_state", Context.MODE_PRIVATE).contains("sidegrade_clicked"));
        assertEquals(com.telteno.ms.ui.safelogin.SafeLoginActivity.class.getName(),
                tapHostedDialog(SafeLoginRequiredActivity.class, "safeloginrequired.dialog", R.id.safe_first_button).getComponent().getClassName());
    }
}
