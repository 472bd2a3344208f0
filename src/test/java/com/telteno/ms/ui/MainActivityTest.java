/*
 * Covers the main screen: the page chosen from the launcher or intent extras, the home grid and
 * navigation drawer, pages the licence does not grant, warning badges and the status card. It also
 * covers pull-to-refresh, the rating request and push dialogs, the statistics page and the
 * cross-promotion web page. Helpers build intents, open the screen through its whole start-up, and
 * find the fragment in the content slot or a grid item by tag. The EULA is marked accepted before
 * each test, each test stores its own licence, and the licence is cleared afterwards.
 */
package com.telteno.ms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.telteno.ms.AppState;
import com.telteno.ms.R;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.ServiceState;
import com.telteno.ms.ui.dialogs.PushNotificationDialog;
import com.telteno.ms.ui.dialogs.RateAndReviewRequestDialogFragment;
import com.telteno.ms.ui.familyrules.FamilyRulesFragment;
import com.telteno.ms.ui.pagenavigation.GridItemView;
import com.telteno.ms.ui.pagenavigation.IPageNavigator.PageType;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;


@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * One day in milliseconds, 86,400,000; because it is long, 30 * DAY = 2,592,000,000 stays
     * exact where int arithmetic would overflow.
     */
    private static final long DAY = 24L * 3600L * 1000L;

    @Before
    public void start() {
        AppState.restartScreens();
        ApplicationSettings.getInstance().put(ApplicationSettings.Key.IS_INITIAL_EULA_ACCEPTED, true);
    }

    @After
    public void clearLicence() {
        AppState.clearLicence();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * setup takes the activity through create, start, resume and visible. The idle then runs
     * posted work such as fragment commits, so the page is in place when the helper returns.
     */
    private static ActivityController<MainActivity> open(Intent intent) {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return main;
    }

    private static Intent extra(String name) {
        return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra(name, true);
    }

    private static Intent page(PageType type) {
        // The page travels as the enum's ordinal, so reordering PageType changes which page a
        // given int opens.
        return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("pagetype", type.ordinal());
    }

    private static Fragment shown(MainActivity main) {
        // Every page is a fragment in the contentView slot; this returns whichever one is there
        // now.
        return main.getSupportFragmentManager().findFragmentById(R.id.contentView);
    }

    private static GridItemView gridItem(MainActivity main, PageType type) {
        // Grid items carry a tag built from a fixed prefix and the page type, so each can be found
        // without knowing the layout.
        return shown(main).getView().findViewWithTag("GRID_ITEM_TAG_" + type);
    }

    @Test
    public void opensOnTheHomePageWhoseGridOpensEachPage() {
        AppState.storeLicence(ServiceState.Trial, System.currentTimeMillis() + 30 * DAY);
        // the launcher opens the main screen, whose start check lets a user with a licence and the EULA accepted in
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The launcher intent must resolve to the main screen itself; with a licence and the EULA
        // accepted, it should neither finish nor redirect.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity main = open(launch).get();
        assertFalse(main.isFinishing());
        assertTrue(shown(main) instanceof HomeFragment);

        // A grid click swaps the fragment, which is only in place after idling.
        gridItem(main, PageType.FINDER).performClick();
        idle();
        assertTrue(shown(main) instanceof FinderFragment);
    }

    @Test
    public void theIntentPicksThePage() {
        AppState.storeLicence(ServiceState.Trial, System.currentTimeMillis() + 30 * DAY);
        // Each open builds a new activity: the anti-virus page comes from the pagetype extra,
        // while family rules and the safe browser come from their boolean extras.
        assertTrue(shown(open(page(PageType.ANTI_VIRUS)).get()) instanceof AntiVirusFragmentIdle);
        assertTrue(shown(open(extra("intent_show_pc")).get()) instanceof FamilyRulesFragment);
        assertTrue(shown(open(extra("intent_show_sb")).get()) instanceof SafeBrowserFragment);
        // pages that can't be opened from an intent fall back to home
        assertTrue(shown(open(page(PageType.ABOUT)).get()) instanceof HomeFragment);
    }

    @Test
    public void aPageTheLicenceDoesNotGrantIsDimmedAndLeadsToTheUpgrade() {
        // With a Free licence, opening the finder page directly lands on the upgrade page instead.
        AppState.storeLicence(ServiceState.Free, System.currentTimeMillis() + 30 * DAY);
        assertTrue(shown(open(page(PageType.FINDER)).get()) instanceof UpgradeFragment);

        MainActivity main = open(null).get();
        GridItemView finder = gridItem(main, PageType.FINDER);
        // The item is drawn onto a 200x200 bitmap before its icon's alpha is read; the icon is
        // expected at 0.4 within 0.001.
        finder.draw(new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)));
        assertEquals(0.4f, ((View) finder.findViewById(R.id.image_view)).getAlpha(), 0.001f);
        finder.performClick();
        // Tapping a dimmed item starts an activity with intent_show_upgrade_view set instead of
        // switching the page.
        assertTrue(shadowOf(main).getNextStartedActivity().getBooleanExtra("intent_show_upgrade_view", false));
    }

    @Test
    public void warningBadgesMarkThePagesThatNeedTheUser() {
        AppState.storeLicence(ServiceState.Trial, System.currentTimeMillis() + 30 * DAY);
        MainActivity main = open(null).get();
        // the finder needs the device administrator, which is off
        assertEquals(View.VISIBLE, gridItem(main, PageType.FINDER).findViewById(R.id.exclamationmark).getVisibility());
        // Parental control shows no badge in the same state.
        assertEquals(View.GONE, gridItem(main, PageType.PARENTAL_CONTROL).findViewById(R.id.exclamationmark).getVisibility());
    }

    @Test
    public void theNavigationMenuOpensAPageAndClosesTheDrawer() {
        AppState.storeLicence(ServiceState.Trial, System.currentTimeMillis() + 30 * DAY);
        MainActivity main = open(null).get();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // The drawer is opened first so the test can check that picking a menu item closes it.
        drawer.openDrawer(Gravity.START);
        main.findViewById(R.id.menu_anti_virus).performClick();
        idle();

        assertTrue(shown(main) instanceof AntiVirusFragmentIdle);
        assertFalse(drawer.isDrawerOpen(Gravity.START));
    }

    @Test
    public void theHomeStatusCardFollowsTheLicenceAndTheFeatures() {
        // The licence expired one day before now.
        AppState.storeLicence(ServiceState.Expired, System.currentTimeMillis() - DAY);
        // an expired licence counts only on a trusted clock
        ApplicationSettings.getInstance().setString(ApplicationSettings.Key.CURRENT_SYSTEM_TIME_OFFSET_TO_REAL_TIME, "0");
        // With the clock offset stored as "0", the home card shows the expired state in both its
        // status and expiry labels.
        MainActivity main = open(null).get();
        assertEquals(main.getString(R.string.home_your_subscription_has_expired),
                ((TextView) main.findViewById(R.id.status_label)).getText().toString());
        assertEquals(main.getString(R.string.subscription_expired),
                ((TextView) main.findViewById(R.id.expire_label)).getText().toString());

        // After reopening with a trial and scan-on-installation turned off, the card reports
        // anti-virus inactive and the last-update label includes the never-updated text.
        AppState.storeLicence(ServiceState.Trial, System.currentTimeMillis() + 30 * DAY);
        ApplicationSettings.getInstance().put(ApplicationSettings.Key.VIRUS_SCAN_UPON_INSTALLATION, false);
        main = open(null).get();
        assertEquals(main.getString(R.string.state_anti_virus_inactive),
                ((TextView) main.findViewById(R.id.status_label)).getText().toString());
        assertTrue(((TextView) main.findViewById(R.id.last_update_label)).getText().toString()
                .contains(main.getString(R.string.selfupdate_message_never)));
    }

    @Test
    public void pullingTheHomePageDownStartsAnUpdate() {
        AppState.storeLicence(ServiceState.Trial, System.currentTimeMillis() + 30 * DAY);
        MainActivity main = open(null).get();
        // Takes one started activity off the queue, so the read below sees what the refresh
        // starts.
        shadowOf(main).getNextStartedActivity();
        // The home page is its own refresh listener; onRefresh is called directly instead of
        // performing a swipe, and the update helper is expected to start for a result.
        HomeFragment home = (HomeFragment) shown(main);
        ((SwipeRefreshLayout.OnRefreshListener) home).onRefresh();
        assertEquals(UpdateHelperActivity.class.getName(),
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void theRatingRequestShowsOnStartAndAsksPlayForAReview() {
        AppState.storeLicence(ServiceState.Trial, System.currentTimeMillis() + 30 * DAY);
        // The intent_app_started_by_user extra is what makes the rating request appear on this
        // start.
        MainActivity main = open(extra("intent_app_started_by_user")).get();
        RateAndReviewRequestDialogFragment request = null;
        // The loop keeps the last matching fragment; if there is none, request stays null and the
        // click below throws.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof RateAndReviewRequestDialogFragment) {
                request = (RateAndReviewRequestDialogFragment) fragment;
            }
        }
        request.getDialog().findViewById(R.id.btn_ok).performClick();
        idle();

        // After OK, the stored request status is expected to be 2.
        assertEquals(2, ApplicationSettings.getInstance().getInt(ApplicationSettings.Key.RATE_AND_REVIEW_REQUEST_STATUS));
    }

    @Test
    public void aPushMessageArrivingInTheForegroundShowsItsDialog() {
        AppState.storeLicence(ServiceState.Trial, System.currentTimeMillis() + 30 * DAY);
        ActivityController<MainActivity> main = open(null);
        Bundle push = new Bundle();
        push.putString("pns_message_title", "Hello");
        push.putString("pns_message_body", "A message");
        // Android pauses the activity to hand it a new intent
        main.pause().newIntent(extra("intent_show_push_dialog").putExtra("intent_push_dialog_data", push)).resume();
        // The push arrives as a Bundle under intent_push_dialog_data with intent_show_push_dialog
        // set; idling lets the dialog show.
        idle();

        PushNotificationDialog dialog = null;
        for (Fragment fragment : main.get().getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PushNotificationDialog) {
                dialog = (PushNotificationDialog) fragment;
            }
        }
        // The dialog title comes from the bundle's pns_message_title.
        assertEquals("Hello", ((TextView) dialog.getDialog().findViewById(R.id.txt_title)).getText().toString());
    }

    @Test
    public void theStatisticsPageOpensWithItsCharts() {
        AppState.storeLicence(ServiceState.Trial, System.currentTimeMillis() + 30 * DAY);
        MainActivity main = open(null).get();
        gridItem(main, PageType.STATISTICS).performClick();
        idle();

        assertTrue(shown(main) instanceof StatisticsFragment);
        // isShown is true only if the chart and all its ancestors are visible and attached to a
        // window.
        assertTrue(main.findViewById(R.id.antivirus_chart).isShown());
    }

    @Test
    public void theCrossPromotionPageLoadsItsAddressAndSendsMarketLinksToTheStore() {
        AppState.storeLicence(ServiceState.Trial, System.currentTimeMillis() + 30 * DAY);
        MainActivity main = open(page(PageType.CROSS_PROMO)).get();
        // The web view is read as the container's first child rather than found by id.
        WebView web = (WebView) ((ViewGroup) main.findViewById(R.id.web_container)).getChildAt(0);
        assertEquals("https://promo.portal.example/iframe/-sso/partner/", shadowOf(web).getLastLoadedUrl());

        // A true return means the client handles the market link itself instead of loading it in
        // the view.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "market://details?id=com.example"));
        Intent started;
        // Started activities are drained until one has ACTION_VIEW; if the queue empties first,
        // started is null and getAction throws, failing the test.
        do {
            started = shadowOf(main).getNextStartedActivity();
        } while (!Intent.ACTION_VIEW.equals(started.getAction()));
        assertEquals("market://details?id=com.example", started.getDataString());
    }
}
