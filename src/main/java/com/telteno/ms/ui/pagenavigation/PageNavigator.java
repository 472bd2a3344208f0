/*
 * Keeps a table from each page type to the fragment class that draws it, and swaps that fragment
 * into the activity's content container when a page is shown. Every request to showPage first
 * passes through canShowPage, which weighs the user's profile settings, the subscription tier and
 * whether a feature is enabled. The anti-virus page re-reads its fragment class from the current
 * scan state each time, so it can be replaced even while it is already on screen. Page changes and
 * warning-level changes are posted to a handler, and handleMessage then passes them to every
 * registered listener on the handler's thread. The constructor fills the table and shows the home
 * page at once.
 */
package com.telteno.ms.ui.pagenavigation;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.telteno.ms.R;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.ServiceState;
import com.telteno.ms.ui.AntiVirusFragmentIdle;
import com.telteno.ms.ui.AppPrivacyFragment;
import com.telteno.ms.ui.CrossPromoFragment;
import com.telteno.ms.ui.FinderFragment;
import com.telteno.ms.ui.HomeFragment;
import com.telteno.ms.ui.ParentalControlFragment;
import com.telteno.ms.ui.SafeBrowserFragment;
import com.telteno.ms.ui.StatisticsFragment;
import com.telteno.ms.ui.UiHelper;
import com.telteno.ms.ui.UpgradeFragment;
import com.telteno.ms.ui.YounitedFragment;
import com.telteno.ms.ui.familyrules.FamilyRulesFragment;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import app.scan.FeatureFlags;
import app.scan.ServiceStateInfo;
import app.scan.ProtectionManager;
import app.scan.ProtectionFeature;
import app.scan.DeviceLimitState;

public class PageNavigator implements IPageNavigator, Handler.Callback {
    /**
     * Only the page types put here by the constructor have entries; get returns null for any other
     * type.
     */
    public final Hashtable<PageType, PageItem> pageItems;
    /**
     * Keyed by string; ConcurrentHashMap lets handleMessage iterate while listeners are added or
     * removed from another thread.
     */
    final ConcurrentHashMap<String, OnPageChangedListener> listeners;
    public PageType currentPage;
    final static List<PageType> safePageTypes = Arrays.asList(PageType.SAFE_HOME, PageType.STATISTICS,
        PageType.UNINSTALL, PageType.YOUNITED, PageType.BANKING_PROTECTION);
    public Fragment currentFragment;
    private final FragmentManager fragmentManager;
    private final Handler handler;

    public PageNavigator(FragmentActivity fragmentActivity) {
        fragmentManager = fragmentActivity.getSupportFragmentManager();

        pageItems = new Hashtable<>();
        listeners = new ConcurrentHashMap<>(3);
        // Created without an explicit Looper, so it uses the constructing thread's looper, and
        // listener callbacks run on that thread.
        handler = new Handler(this);

        PageItem pageItem = new PageItem(PageType.HOME, HomeFragment.class);
        pageItems.put(pageItem.type, pageItem);

        pageItem = new PageItem(PageType.ANTI_VIRUS, AntiVirusFragmentIdle.class);
        pageItems.put(pageItem.type, pageItem);

        pageItem = new PageItem(PageType.FINDER, FinderFragment.class);
        pageItems.put(pageItem.type, pageItem);

        pageItem = new PageItem(PageType.APPLICATION_PRIVACY, AppPrivacyFragment.class);
        pageItems.put(pageItem.type, pageItem);

        FeatureFlags.getInstance();
        // The family rules page is used when the product endpoint is configured
        if (!"https://%1$s.gateway.example/client-api/v3/clients/me/products/item".isEmpty()) {
            pageItem = new PageItem(PageType.PARENTAL_CONTROL, FamilyRulesFragment.class);
            pageItems.put(pageItem.type, pageItem);
        } else {
            pageItem = new PageItem(PageType.PARENTAL_CONTROL, ParentalControlFragment.class);
            pageItems.put(pageItem.type, pageItem);
        }

        pageItem = new PageItem(PageType.SAFE_BROWSER, SafeBrowserFragment.class);
        pageItems.put(pageItem.type, pageItem);

        pageItem = new PageItem(PageType.SUBSCRIBE, UpgradeFragment.class);
        pageItems.put(pageItem.type, pageItem);

        pageItem = new PageItem(PageType.STATISTICS, StatisticsFragment.class);
        pageItems.put(pageItem.type, pageItem);

        pageItem = new PageItem(PageType.CROSS_PROMO, CrossPromoFragment.class);
        pageItems.put(pageItem.type, pageItem);

        pageItem = new PageItem(PageType.YOUNITED, YounitedFragment.class);
        pageItems.put(pageItem.type, pageItem);

        // currentFragment is still null here, so showPage passes its first test and really
        // replaces the content even though currentPage already equals HOME.
        currentPage = PageType.HOME;
        showPage(currentPage);
    }

    /**
     * With checkIfEnabled true the question is whether the feature is currently enabled; with
     * false it is whether the subscription tier grants access. Any type with no case keeps the
     * default false.
     */
    public static boolean canShowPage(Context context, final PageType type, final boolean checkIfEnabled) {
        boolean result = false;
        ApplicationSettings applicationSettings = ApplicationSettings.getInstance();
        // Both flags must be set; only then are SAFE_HOME, STATISTICS, SUBSCRIBE, UNINSTALL,
        // CROSS_PROMO, YOUNITED and BANKING_PROTECTION refused.
        final boolean isUserSafeOfChildType = applicationSettings.getBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING)
            && applicationSettings.getBoolean(ApplicationSettings.Key.IS_SAFE_USER_PROFILE_TYPE_CHILD);

        switch (type) {
            case HOME:
                result = true;
                break;
            case SAFE_HOME:
                FeatureFlags.getInstance();
                result = !isUserSafeOfChildType
                    && !"https://portal.example/iframe/sso/".isEmpty()
                    && !FeatureFlags.isSafeHomeDisabled();
                break;
            case STATISTICS:
                result = !isUserSafeOfChildType;
                break;
            case ANTI_VIRUS:
                if (checkIfEnabled)
                    result = ProtectionFeature.ANTI_VIRUS.isEnabled(context);
                else
                    result = ProtectionFeature.LicenseTier.fromSubscription().grantsAccess(context, ProtectionFeature.ANTI_VIRUS);
                break;
            case FINDER:
                if (checkIfEnabled)
                    result = ProtectionFeature.FINDER.isEnabled(context);
                else
                    result = ProtectionFeature.LicenseTier.fromSubscription().grantsAccess(context, ProtectionFeature.FINDER);
                break;
            case PARENTAL_CONTROL:
                if (checkIfEnabled)
                    result = ProtectionFeature.PARENTAL_CONTROL.isEnabled(context);
                else
                    result = ProtectionFeature.LicenseTier.fromSubscription().grantsAccess(context, ProtectionFeature.PARENTAL_CONTROL);
                break;
            case SAFE_BROWSER:
                if (checkIfEnabled)
                    result = ProtectionFeature.BROWSING_PROTECTION.isEnabled(context);
                else
                    result = ProtectionFeature.LicenseTier.fromSubscription().grantsAccess(context, ProtectionFeature.BROWSING_PROTECTION);
                break;
            case APPLICATION_PRIVACY:
                if (checkIfEnabled)
                    result = ProtectionFeature.APPLICATION_PRIVACY.isEnabled(context);
                else
                    result = ProtectionFeature.LicenseTier.fromSubscription().grantsAccess(context, ProtectionFeature.APPLICATION_PRIVACY);
                break;
            case SUBSCRIBE:
                if (!isUserSafeOfChildType) {
                    ServiceStateInfo currentSubscriptionInfo = DeviceLimitState.getInstance().buildStatus();
                    ServiceState serviceState = DeviceLimitState.getInstance().getEffectiveState();
                    FeatureFlags.getInstance();
                    // The upgrade page depends on both the built status and the effective service
                    // state.
                    result = FeatureFlags.shouldShowUpgrade(currentSubscriptionInfo, serviceState);
                }
                break;
            case UNINSTALL:
                // Offered only once the license state is Expired.
                result = !isUserSafeOfChildType &&
                        UiHelper.getLicenseState() == ServiceStateInfo.StatusLevel.Expired;
                break;
            case SETTINGS:
                result = true;
                break;
            case ABOUT:
                result = true;
                break;
            case CROSS_PROMO:
                result = !isUserSafeOfChildType;
                break;
            case YOUNITED:
                if (!isUserSafeOfChildType) {
                    result = ProtectionFeature.LicenseTier.fromSubscription().grantsAccess(context, ProtectionFeature.YOUNITED);
                }
                break;
            case BANKING_PROTECTION:
                if (!isUserSafeOfChildType) {
                    if (checkIfEnabled)
                        result = ProtectionFeature.BANKING_PROTECTION.isEnabled(context);
                    else
                        result = ProtectionFeature.LicenseTier.fromSubscription().grantsAccess(context, ProtectionFeature.BANKING_PROTECTION);
                }
                break;
        }

        return result;
    }

    public final void showPage(PageType pageType) {
        // Uses the application context with checkIfEnabled true, so a page whose feature is
        // disabled is ignored without notice.
        if (!canShowPage(MobileSecurityApplication.getInstance(), pageType, true)) {
            return;
        }

        PageItem newPage = pageItems.get(pageType);
        boolean singleTaskModeEnforced = false;
        boolean singleTaskShowPage = true;
        // The scan state handler decides which fragment class the anti-virus page should use.
        // Writing it back into the page item means the next call compares against the class that
        // was last chosen. For example, if the item holds the idle class and the scanner now
        // reports a different class, the page is rebuilt even while ANTI_VIRUS is current. If the
        // class is the same, nothing happens.
        if (pageType == PageType.ANTI_VIRUS) {
            singleTaskModeEnforced = true;
            final Class<? extends Fragment> singleTaskFragmentClass = ProtectionManager.getInstance().getScanStateHandler().getFragmentClass();
            final Class<? extends Fragment> currentFragmentClass = newPage.fragmentClass;
            final boolean fragmentClassChanged = !(currentFragmentClass.getName().equals(singleTaskFragmentClass
                    .getName()));
            newPage.fragmentClass = singleTaskFragmentClass;
            singleTaskShowPage = fragmentClassChanged;
        }

        // && binds tighter than ||. Asking again for the page already shown does nothing, except
        // for the anti-virus case when its class changed.
        if (currentFragment == null || currentPage != pageType || singleTaskModeEnforced && singleTaskShowPage) {
            replaceFragment(newPage.fragmentClass);
            currentPage = pageType;
            // Listeners get the news later, through the handler, and read currentPage only when
            // the message is handled. If two pages are shown before it runs, both messages report
            // the later page.
            handler.sendEmptyMessage(message_pageShow);
        }
    }

    /**
     * Builds the fragment through its no-argument constructor. If that throws, the method returns,
     * leaving the container and currentFragment as they were.
     */
    public final void replaceFragment(Class<? extends Fragment> fragment) {
        Fragment newFragment;
        try {
            newFragment = fragment.newInstance();
        } catch (Exception ex) {
            return;
        }
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // 0 is FragmentTransaction.TRANSIT_NONE, so there is no transition animation.
        ft.setTransition(0);
        // Nothing is added to the back stack, so the back button does not return to the previous
        // page. commit is asynchronous, so currentFragment is set before the transaction actually
        // runs.
        ft.replace(R.id.contentView, newFragment, null);
        ft.commit();
        currentFragment = newFragment;
    }

    /**
     * These message codes only need to differ from each other so that handleMessage can tell the
     * two events apart.
     */
    private final int message_pageWarningChanged = 30;
    private final int message_pageShow = 28;
    /**
     * Stores the level on the page's item, then posts both enum ordinals as arg1 and arg2. For
     * example, SAFE_BROWSER with HIGH is sent with arg2 = 2, and handleMessage maps these numbers
     * back through values().
     */
    public final void setPageWarningLevel(PageType pageType, PageWarningLevel level) {
        PageNavigator.PageItem pi = pageItems.get(pageType);
        pi.warningLevel = level;
        Message m = handler.obtainMessage(message_pageWarningChanged, pageType.ordinal(), level.ordinal());
        handler.sendMessage(m);
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean handled = false;
        switch(msg.what) {
            case message_pageShow:
                for (final String key : listeners.keySet())
                    listeners.get(key).onPageShown(currentPage);
                handled = true;
                break;
            case message_pageWarningChanged:
                // Decoding by ordinal works because the sender and the receiver use the same enum
                // order within one process.
                PageType pageType = PageType.values()[msg.arg1];
                PageWarningLevel level = PageWarningLevel.values()[msg.arg2];
                for (final String key : listeners.keySet())
                    listeners.get(key).onWarningLevelChanged(pageType, level);
                handled = true;
                break;
        }

        return handled;
    }

    /**
     * Both methods are called on the handler's thread, one call per registered listener.
     */
    public interface OnPageChangedListener {
        void onPageShown(PageType currentPage);
        void onWarningLevelChanged(PageType sender, PageWarningLevel level);
    }

    /**
     * The order of constants matters because their ordinals travel in handler messages.
     */
    public enum PageWarningLevel {
        NONE,
        MEDIUM,
        HIGH
    }

    /**
     * fragmentClass is left mutable because showPage rewrites it for the anti-virus page.
     */
    public class PageItem {
        public Class<? extends Fragment> fragmentClass;
        private PageNavigator navigator;
        PageType type;
        PageWarningLevel warningLevel;

        public PageItem(PageType type, Class fragmentClass) {
            this.navigator = PageNavigator.this;
            this.type = type;
            this.fragmentClass = fragmentClass;
            // Every page starts with no warning until setPageWarningLevel changes it.
            this.warningLevel = PageWarningLevel.NONE;
        }
    }
}
