/*
 * Exercises browsing protection against a local reputation server. It covers direct verdicts from
 * WebReputationManager for harmful, category-blocked and unanswered addresses, and the protection
 * status. It also covers the app's browser handing a blocked page to the warning screen, its
 * certificate and sign-in dialogs, the warning screen's route to the safe browser page, and a
 * history-watching service reacting to a blocked address in a browser's history provider. Each
 * test starts with the EULA accepted and a 30-day trial licence. The server is opened before and
 * closed after each test, and its address reaches the code through the nrs_url system property.
 */
package com.telteno.ms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import com.telteno.browser.BrowserActivity;
import com.telteno.ms.AppState;
import com.telteno.ms.R;
import com.telteno.ms.accessibility.FsAccessibilityService;
import com.telteno.ms.reputation.OrspCommon;
import com.telteno.ms.reputation.WebReputationManager;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.ServiceState;
import com.telteno.parentalcontrol.ParentalControlSettings;
import com.telteno.spapi.OrspNrsTuple;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import app.scan.BrowserWebView;
import local.UrlReputationServer;

@RunWith(RobolectricTestRunner.class)
public class BrowsingProtectionTest {
    /**
     * Robolectric's application context, used for system services, secure settings and component
     * names.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private UrlReputationServer reputation;

    @Before
    public void start() throws Exception {
        AppState.restartScreens();
        ApplicationSettings.getInstance().put(ApplicationSettings.Key.IS_INITIAL_EULA_ACCEPTED, true);
        // 30L makes the product long: 30 * 24 * 3600 * 1000 = 2,592,000,000 ms, which is past
        // Integer.MAX_VALUE (2,147,483,647) and would overflow in int arithmetic.
        AppState.storeLicence(ServiceState.Trial, System.currentTimeMillis() + 30L * 24 * 3600 * 1000);
        reputation = new UrlReputationServer();
        // Set before any check runs, so lookups go to this test's server; the two hosts rated next
        // get a harmful and a gambling category.
        System.setProperty("nrs_url", reputation.url());
        reputation.rate("bad.example", Map.of("harmful", 90));
        reputation.rate("cards.example", Map.of("gambling", 80));
    }

    @After
    public void stop() {
        // Releases the server this test created; the licence is cleared so the next test starts
        // without one.
        reputation.close();
        AppState.clearLicence();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs one reputation check and returns the first tuple its callback delivered. The list is
     * read right after check returns, so the callback must already have run. If it has not, get(0)
     * throws IndexOutOfBoundsException and the test fails.
     */
    private static OrspNrsTuple verdict(String url) {
        List<OrspNrsTuple> verdicts = new ArrayList<>();
        WebReputationManager.check(url, (tuple, responses) -> verdicts.add(tuple));
        return verdicts.get(0);
    }

    @Test
    public void aHarmfulSiteAndACategoryThatParentalControlBlocksAreBlocked() {
        // An action of 2 blocks and 0 lets the page through: the harmful host is blocked, while
        // the gambling host passes as long as parental control is off.
        assertEquals(2, verdict("https://bad.example/login").action);
        assertEquals(0, verdict("https://cards.example/").action);
        // parental control blocks gambling
        shadowOf((android.app.admin.DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(
                new ComponentName(context, com.telteno.antitheft.receiver.OnDeviceAdminActionReceiver.class));
        com.telteno.ms.settings.FSMSPasswordUtility.setMasterPassword("2468", null);
        ParentalControlSettings.getInstance().setParentalControlEnabled(true);
        ParentalControlSettings.getInstance().putFlag(OrspCommon.OrspCategory.GAMBLING.code, false);
        assertEquals(2, verdict("https://cards.example/").action);
        // browsing protection off: harmful sites pass
        ApplicationSettings.getInstance().put(ApplicationSettings.Key.ENABLE_BROWSING_PROTECTION, false);
        // With browsing protection disabled, the harmful host gets action 0 even though the server
        // still rates it harmful.
        assertEquals(0, verdict("https://bad.example/login").action);
        // no answer from the service: the fallback
        reputation.close();
        // With the server closed, the check gets no answer, so the tuple comes from the fallback
        // path; the assertion reads its flags field, not its action.
        assertEquals(16, verdict("https://cards.example/").flags);
    }

    @Test
    public void theStatusSaysWhetherOtherBrowsersAreChecked() {
        // Without the app's accessibility service listed in the secure settings the status is
        // unavailable; writing its flattened component name is enough to make it active.
        assertEquals(WebReputationManager.STATUS_UNAVAILABLE, WebReputationManager.getStatusCode());
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                new ComponentName(context, FsAccessibilityService.class).flattenToString());
        assertEquals(WebReputationManager.STATUS_ACTIVE, WebReputationManager.getStatusCode());
    }

    /**
     * Opens the app's browser with an ACTION_VIEW intent for the address, taking it through
     * create, start, resume and visible so the web view exists.
     */
    private BrowserActivity browse(String url) {
        return Robolectric.buildActivity(BrowserActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup().get();
    }

    private static WebViewClient client(BrowserActivity browser) {
        // The shadow keeps the client the activity installed on the view, so tests can drive that
        // client's callbacks themselves.
        return shadowOf((BrowserWebView) browser.findViewById(R.id.browser_web_view)).getWebViewClient();
    }

    @Test
    public void theAppsBrowserLoadsAPageAndGivesWayToTheBlockPageForABlockedOne() throws Exception {
        BrowserActivity browser = browse("https://bad.example/login");
        BrowserWebView page = browser.findViewById(R.id.browser_web_view);
        assertEquals("https://bad.example/login", shadowOf(page).getLastLoadedUrl());
        // the web view starts the page
        client(browser).onPageStarted(page, "https://bad.example/login", null);
        // The warning screen is started later, so the test polls; peek leaves the intent queued
        // for the next line to take and read.
        AppState.waitFor(() -> {
            Intent next = shadowOf(browser).peekNextStartedActivity();
            return next != null && BrowsingWarningActivity.class.getName().equals(next.getComponent().getClassName());
        });
        assertEquals("https://bad.example/login", shadowOf(browser).getNextStartedActivity().getStringExtra("extra_url"));
    }

    @Test
    public void theBrowsersCertificateAndSignInDialogsCarryTheUsersAnswerBack() {
        BrowserActivity browser = browse("https://intra.example/");
        BrowserWebView page = browser.findViewById(R.id.browser_web_view);
        List<String> answers = new ArrayList<>();
        // Only cancel is recorded, so the list shows whether the dialog's answer reached the
        // handler as a cancel.
        SslErrorHandler sslHandler = new SslErrorHandler() {
            @Override
            public void cancel() {
                answers.add("cancel");
            }
        };
        // An expired-certificate error is built with both validity dates at the epoch; the dialog
        // is expected to contain its certificate error group.
        SslCertificate certificate = new SslCertificate("intra.example", "Example CA", new Date(0), new Date(0));
        client(browser).onReceivedSslError(page, sslHandler, new SslError(SslError.SSL_EXPIRED, certificate, "https://intra.example/"));
        AlertDialog ssl = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(ssl.findViewById(R.id.certificate_errors_group));
        // The positive button is expected to cancel the request: after idling, the handler has
        // recorded exactly one cancel.
        ssl.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(List.of("cancel"), answers);

        HttpAuthHandler authHandler = new HttpAuthHandler() {
            @Override
            public void proceed(String username, String password) {
                // Username and password are joined with a colon, so one string shows that both
                // values reached the handler.
                answers.add(username + ":" + password);
            }
        };
        client(browser).onReceivedHttpAuthRequest(page, authHandler, "intra.example", "Staff");
        AlertDialog signIn = (AlertDialog) ShadowDialog.getLatestDialog();
        // The realm passed to the callback is expected in the dialog's realm text.
        assertEquals("Staff", ((TextView) signIn.findViewById(R.id.text_login_realm)).getText().toString());
        ((EditText) signIn.findViewById(R.id.edit_login_username)).setText("ann");
        ((EditText) signIn.findViewById(R.id.edit_login_password)).setText("secret");
        signIn.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The earlier cancel stays first, so the list also shows that the two dialogs answered in
        // order.
        assertEquals(List.of("cancel", "ann:secret"), answers);
    }

    @Test
    public void theBlockPagesYesOpensTheAppsBrowserThenTheSafeBrowserPage() {
        // The warning screen gets the blocked address through the extra_url extra.
        BrowsingWarningActivity warning = Robolectric.buildActivity(BrowsingWarningActivity.class,
                new Intent(context, BrowsingWarningActivity.class).putExtra("extra_url", "https://bad.example/login")).setup().get();
        idle();
        // The dialog is a fragment found by its tag; requireView throws if its view has not been
        // created yet.
        View dialog = warning.getSupportFragmentManager().findFragmentByTag(BrowsingWarningActivity.BlockedPageWarningDialog.DIALOG_TAG).requireView();
        assertEquals(context.getString(R.string.msg_blocked_site_with_args, "bad.example/login"),
                ((TextView) dialog.findViewById(R.id.msg_url)).getText().toString());
        dialog.findViewById(R.id.btn_yes).performClick();
        idle();
        // Both starts are recorded on the application and come out in order: first the main screen
        // with intent_show_sb set, then the app's browser.
        Intent main = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(main.getBooleanExtra("intent_show_sb", false));
        assertEquals(BrowserActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(warning.isFinishing());
    }

    @Test
    public void theSafeBrowserPageShowsProtectionOnWithTheAppsBrowserAsDefault() {
        // Opening the main screen with intent_show_sb set goes straight to the safe browser page.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(context, MainActivity.class).putExtra("intent_show_sb", true)).setup().get();
        idle();
        assertEquals(context.getString(R.string.common_feature_title_safe),
                ((TextView) main.findViewById(R.id.status_title)).getText().toString());
        // The browser container is expected to be GONE, while the status title reads the protected
        // state.
        assertEquals(View.GONE, main.findViewById(R.id.browser_container).getVisibility());
    }

    /** Chrome's history provider: rows of address and visit time. */
    public static class ChromeHistory extends android.content.ContentProvider {
        /**
         * Static, so it is shared by every provider instance and every test; the test that fills
         * it clears it first.
         */
        static final List<Object[]> visits = new ArrayList<>();

        @Override
        public android.database.Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Rows follow the caller's projection in its column order.
            android.database.MatrixCursor rows = new android.database.MatrixCursor(projection);
            for (Object[] visit : visits) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    // A column named url gets the visit's address; every other column gets the
                    // visit's time.
                    row[i] = "url".equals(projection[i]) ? visit[0] : visit[1];
                }
                rows.addRow(row);
            }
            return rows;
        }

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            // The remaining methods neither store nor return data; only query is used here.
            return null;
        }

        @Override
        public Uri insert(Uri uri, android.content.ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, android.content.ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void aBlockedAddressInChromesHistoryOpensTheBlockPage() throws Exception {
        // A package with the browser's package name and a version code is installed, and the
        // history provider is registered under its authority, so the service finds both.
        android.content.pm.PackageInfo chrome = new android.content.pm.PackageInfo();
        chrome.packageName = "com.android.chrome";
        chrome.setLongVersionCode(3000000);
        shadowOf(context.getPackageManager()).installPackage(chrome);
        Robolectric.setupContentProvider(ChromeHistory.class, "com.android.chrome.browser");
        // Cleared before use because visits is static and outlives earlier tests.
        ChromeHistory.visits.clear();
        // One visit to the harmful host, stamped with the current time.
        ChromeHistory.visits.add(new Object[] {"https://bad.example/login", System.currentTimeMillis()});
        // what ProtectionManager starts below API 23 while browsing protection is on
        Robolectric.buildService(com.telteno.ms.browserhistory.SafeBrowsingService.class,
                new Intent("com.telteno.ms.browserhistory.action.CONFIGURE").putExtra("settings.is.enabled", true)).create().startCommand(0, 1);
        // startCommand(0, 1) passes no flags and start id 1. The warning screen appears later, so
        // the test polls, and peek leaves the intent for the next line.
        AppState.waitFor(() -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            return next != null && BrowsingWarningActivity.class.getName().equals(next.getComponent().getClassName());
        });
        assertEquals("https://bad.example/login", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("extra_url"));
    }
}
