/*
 * Binds the drawer's menu entries to pages through the parallel arrays ITEM_IDS and ITEM_PAGES.
 * While resumed, it registers with the main screen's PageNavigator as a listener and redraws the
 * dimming, selection and status marks whenever a page is shown or a warning level changes. A click
 * closes the drawer, then opens the page through the navigator or a separate screen; when the page
 * cannot be shown or there is no navigator, it opens the home or upgrade intent instead.
 */
package com.telteno.ms.ui.pagenavigation;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.telteno.ms.R;
import com.telteno.ms.ui.AboutActivity;
import com.telteno.ms.ui.MainActivity;
import com.telteno.ms.ui.UiHelper;

import app.scan.NotificationIntents;

/**
 * The navigation menu of the main screen's drawer. Each entry opens a page through the main
 * screen's PageNavigator, or the settings, statistics or about screen. Like the home grid, an
 * entry whose page the licence does not grant is dimmed and leads to the home or upgrade screen.
 * The entry of the current page is selected, and entries of pages with a warning show their
 * status mark.
 */
public class NavigationMenuManager extends Fragment implements View.OnClickListener, PageNavigator.OnPageChangedListener {

    /** The menu entries of layout navigation_menu and the page each one opens. */
    private static final int[] ITEM_IDS = {
            R.id.menu_home,
            R.id.menu_anti_virus,
            R.id.menu_finder,
            R.id.menu_parental_control,
            R.id.menu_safe_browser,
            R.id.menu_subscribe,
            R.id.menu_statistics,
            R.id.menu_settings,
            R.id.menu_about
    };
    /**
     * Parallel to ITEM_IDS: index i of one array belongs to index i of the other, so an entry
     * added, moved or removed in one must be changed the same way in the other.
     */
    private static final IPageNavigator.PageType[] ITEM_PAGES = {
            IPageNavigator.PageType.HOME,
            IPageNavigator.PageType.ANTI_VIRUS,
            IPageNavigator.PageType.FINDER,
            IPageNavigator.PageType.PARENTAL_CONTROL,
            IPageNavigator.PageType.SAFE_BROWSER,
            IPageNavigator.PageType.SUBSCRIBE,
            IPageNavigator.PageType.STATISTICS,
            IPageNavigator.PageType.SETTINGS,
            IPageNavigator.PageType.ABOUT
    };

    /**
     * Indexed like ITEM_PAGES; a slot stays null when the layout has no such entry or the entry is
     * not a MenuItemView.
     */
    private final MenuItemView[] items = new MenuItemView[ITEM_IDS.length];
    private PageNavigator navigator;

    public NavigationMenuManager() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.navigation_menu, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        for (int i = 0; i < ITEM_IDS.length; i++) {
            final View item = view.findViewById(ITEM_IDS[i]);
            // A view that is not a MenuItemView still gets the click listener, but it is left out
            // of dimming, selection and status marks.
            items[i] = item instanceof MenuItemView ? (MenuItemView) item : null;
            if (item != null) {
                item.setOnClickListener(this);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The main screen builds its navigator in onCreate, which may run after this fragment was
        // restored, so it is looked up here.
        final FragmentActivity activity = getActivity();
        navigator = activity instanceof MainActivity ? ((MainActivity) activity).pageNavigator : null;
        if (navigator != null) {
            // Keyed by class name, so a later instance of this fragment replaces an earlier one's
            // registration instead of adding a second listener.
            navigator.listeners.put(getClass().getName(), this);
        }
        // Redraws on each resume, since licence or warning state may have changed while the menu
        // was paused.
        refreshItems();
    }

    @Override
    public void onPause() {
        if (navigator != null) {
            // Unregisters with the same key, so a paused menu receives no page callbacks.
            navigator.listeners.remove(getClass().getName());
        }
        super.onPause();
    }

    @Override
    public void onClick(View view) {
        final IPageNavigator.PageType pageType = pageOf(view.getId());
        final Context context = getActivity();
        // An unknown view id, or a fragment that is no longer attached, does nothing.
        if (pageType == null || context == null) {
            return;
        }
        // The drawer closes before the new page or screen opens, so it is not left open over it.
        closeDrawer();
        switch (pageType) {
            case SETTINGS:
                // Settings open in their own screen, only when canShowPage allows it.
                if (PageNavigator.canShowPage(context, pageType, false)) {
                    UiHelper.openSettings(context, false);
                }
                break;
            case ABOUT:
                // The About screen opens with no licence check.
                startActivity(new Intent(context, AboutActivity.class));
                break;
            case STATISTICS:
                if (PageNavigator.canShowPage(context, pageType, true)) {
                    UiHelper.openProtectionStatistics();
                }
                break;
            default:
                if (navigator != null && PageNavigator.canShowPage(context, pageType, false)) {
                    navigator.showPage(pageType);
                } else {
                    // Reached both when the licence does not grant the page and when no navigator
                    // was found on resume.
                    startActivity(NotificationIntents.createHomeOrUpgradeIntent(context));
                }
                break;
        }
    }

    @Override
    public void onPageShown(IPageNavigator.PageType currentPage) {
        refreshItems();
    }

    @Override
    public void onWarningLevelChanged(IPageNavigator.PageType sender, PageNavigator.PageWarningLevel level) {
        for (int i = 0; i < ITEM_PAGES.length; i++) {
            if (ITEM_PAGES[i] == sender && items[i] != null) {
                // Several entries may share a page, so the loop marks every index whose page
                // matches the sender.
                items[i].setStatus(level != PageNavigator.PageWarningLevel.NONE);
            }
        }
    }

    private void refreshItems() {
        final Context context = getActivity();
        if (context == null) {
            return;
        }
        for (int i = 0; i < ITEM_PAGES.length; i++) {
            final MenuItemView item = items[i];
            if (item == null) {
                continue;
            }
            final IPageNavigator.PageType pageType = ITEM_PAGES[i];
            // Same check as the click path for ordinary pages, so an entry that looks enabled does
            // not lead to the upgrade screen.
            item.setDimmed(!PageNavigator.canShowPage(context, pageType, false));
            item.setSelected(navigator != null && navigator.currentPage == pageType);
            // Without a navigator no entry is selected and none shows a status mark.
            final PageNavigator.PageItem pageItem = navigator != null ? navigator.pageItems.get(pageType) : null;
            item.setStatus(pageItem != null && pageItem.warningLevel != PageNavigator.PageWarningLevel.NONE);
        }
    }

    private void closeDrawer() {
        final FragmentActivity activity = getActivity();
        final View drawer = activity != null ? activity.findViewById(R.id.drawer_layout) : null;
        if (drawer instanceof DrawerLayout) {
            ((DrawerLayout) drawer).closeDrawer(Gravity.START);
        }
    }

    /**
     * Linear search over the nine ids; an id that is not listed gives null, which onClick ignores.
     */
    private static IPageNavigator.PageType pageOf(int viewId) {
        for (int i = 0; i < ITEM_IDS.length; i++) {
            if (ITEM_IDS[i] == viewId) {
                return ITEM_PAGES[i];
            }
        }
        return null;
    }
}
