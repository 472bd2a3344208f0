/*
 * Builds a navigation grid from a fixed list of page entries, turning each into a GridItemView
 * tile. Pages that cannot be shown are skipped, and pages that cannot be opened are dimmed. Each
 * tile carries its page type ordinal and a name tag. A click maps the ordinal back to a page type
 * and sends it to the navigator, an activity, settings or an upgrade screen, then tracks the
 * event. As a listener registered with the navigator, the manager updates a tile's warning mark
 * when that page's warning level changes.
 */
package com.telteno.ms.ui.pagenavigation;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;

import com.telteno.ms.telteno_pc.R;
import com.telteno.ms.tracking.TrackingHelper;
import com.telteno.ms.ui.BankingProtectionActivity;
import com.telteno.ms.ui.UiHelper;

import java.util.ArrayList;

import app.scan.FeatureFlags;
import app.scan.NotificationIntents;

public class NavigationGridManager implements
        View.OnClickListener,
        PageNavigator.OnPageChangedListener{

    /**
     * One grid entry: the page it opens, its icon resource and its displayed title.
     */
    final class GridItem {
        public IPageNavigator.PageType pageType;
        public int iconRes;
        public String title;
        private NavigationGridManager owner;

        public GridItem(IPageNavigator.PageType pageType, int imageResourceRes, String title) {
            owner = NavigationGridManager.this;
            this.pageType = pageType;
            this.iconRes = imageResourceRes;
            this.title = title;
        }
    }

    public final ViewGroup container;
    private final PageNavigator navigator;
    /**
     * Sets the tile order; rebuildGrid adds tiles in this order.
     */
    private final ArrayList<GridItem> gridItems;
    private final Context context;

    public NavigationGridManager(Context context, PageNavigator navigator, ViewGroup gridViewContainerGroup) {
        this.context           = context;
        this.navigator         = navigator;
        this.container = gridViewContainerGroup;

        this.gridItems = new ArrayList<>();
        final Resources res = this.context.getResources();
        gridItems.add(new GridItem(IPageNavigator.PageType.SAFE_HOME, 2131165499, wrapLabel("My Multi-Device Security")));
        gridItems.add(new GridItem(IPageNavigator.PageType.ANTI_VIRUS, 2131165490, res.getString(2131755186)));
        gridItems.add(new GridItem(IPageNavigator.PageType.FINDER, 2131165497, "Finder"));
        gridItems.add(new GridItem(IPageNavigator.PageType.APPLICATION_PRIVACY, 2131165491, res.getString(2131755187)));
        FeatureFlags.getInstance();
        if (!"https://%1$s.gateway.example/client-api/v3/clients/me/products/main".isEmpty()) {
            gridItems.add(new GridItem(IPageNavigator.PageType.PARENTAL_CONTROL, 2131165496, res.getString(2131755386)));
        } else {
            gridItems.add(new GridItem(IPageNavigator.PageType.PARENTAL_CONTROL, 2131165498, res.getString(2131755193)));
        }
        gridItems.add(new GridItem(IPageNavigator.PageType.SAFE_BROWSER, 2131165493, res.getString(2131755194)));
        gridItems.add(new GridItem(IPageNavigator.PageType.BANKING_PROTECTION, 2131165492, res.getString(2131755188)));
        gridItems.add(new GridItem(IPageNavigator.PageType.YOUNITED, 2131165503, wrapLabel("Younited")));
        gridItems.add(new GridItem(IPageNavigator.PageType.STATISTICS, 2131165500, res.getString(2131755332)));
        gridItems.add(new GridItem(IPageNavigator.PageType.SUBSCRIBE, 2131165501, res.getString(2131755707)));
        gridItems.add(new GridItem(IPageNavigator.PageType.UNINSTALL, 2131165502, res.getString(2131755755)));
        gridItems.add(new GridItem(IPageNavigator.PageType.CROSS_PROMO, 2131165495, res.getString(2131755385)));
        // The grid is built before the manager registers as a listener, so warning updates arrive
        // only once the tiles exist.
        rebuildGrid();

        // Registered under this class's name. From here on the navigator can call
        // onWarningLevelChanged and onPageShown.
        this.navigator.listeners.put(this.getClass().getName(), this);
    }

    // Splits a long label into two lines at the space closest to its middle.
    private static String wrapLabel(String str) {
        int length = str.length();
        // Labels of at most 15 characters stay on one line, e.g. "Younited" (8) is returned
        // unchanged.
        if (length <= 15) {
            return str;
        }
        int mid = length / 2;

        int indexLeft = str.substring(0, mid).lastIndexOf(Character.valueOf(' '));
        // Index of the first space at or after mid, counted in the whole string, or -1 if there is
        // none.
        int indexRight = str.substring(mid, length).indexOf(Character.valueOf(' ')) < 0 ? -1 : str.substring(mid, length).indexOf(Character.valueOf(' ')) + mid;

        if (indexLeft < 0 && indexRight < 0) {
            return str;
        }
        int splitPoint;
        // Ties go left. For "My Multi-Device Security": length 24, mid 12, left space 2, right
        // space 15. 15-12=3 is less than 12-2=10, so the label splits at 15 into "My Multi-Device"
        // and "Security". With no left space, the right space is always taken, since it lies less
        // than mid+1 past mid.
        if (indexRight < 0 || indexRight - mid >= mid - indexLeft) {
            splitPoint = indexLeft;
        } else {
            splitPoint = indexRight;
        }
        // The space at the split point is dropped in favour of the newline.
        return str.substring(0, splitPoint) + "\n" + str.substring(splitPoint + 1, length);
    }

    public final void rebuildGrid() {
        // With no container nothing is built, though the item list is kept.
        if (container == null) {
            return;
        }

        // Old tiles are cleared so that a repeated call does not duplicate them.
        container.removeAllViews();

        for (final GridItem item : gridItems) {
            // The true flag decides whether the page appears at all. The false call below decides
            // whether it can be opened, so a page can be visible but dimmed.
            if (!PageNavigator.canShowPage(context, item.pageType, true))
                continue;

            final boolean canOpen = PageNavigator.canShowPage(context, item.pageType, false);
            final GridItemView gridItemView = new GridItemView(context);
            gridItemView.setDimmed(!canOpen);
            gridItemView.setItemImage(item.iconRes);
            gridItemView.setText(item.title);
            gridItemView.setOnClickListener(this);
            // onClick reads this ordinal back through PageType.values() to find the page type.
            gridItemView.setTag(R.id.grid_item_action_view_tag, item.pageType.ordinal());
            // A string tag made of the prefix plus the page type name, e.g.
            // GRID_ITEM_TAG_SAFE_HOME. onWarningLevelChanged finds the tile by it.
            gridItemView.setTag(NavigationGridManager.GRID_ITEM_TAG_PREFIX + item.pageType.toString());
            PageNavigator.PageWarningLevel warningLevel = PageNavigator.PageWarningLevel.NONE;
            // Pages in safePageTypes never show a warning mark. Any other shown type is looked up
            // in the navigator's pageItems, so it needs an entry there.
            if (!PageNavigator.safePageTypes.contains(item.pageType)) {
                warningLevel = this.navigator.pageItems.get(item.pageType).warningLevel;
            }
            gridItemView.setExclamationVisibility((warningLevel != PageNavigator.PageWarningLevel.NONE) ? View.VISIBLE : View.GONE);
            container.addView(gridItemView);
        }
    }

    @Override
    public void onClick(View view) {
        // Views without this tag are ignored.
        final Integer tag = (Integer)view.getTag(R.id.grid_item_action_view_tag);
        if(tag != null) {
            final int actionOrdinal = tag.intValue();
            final IPageNavigator.PageType actionType = IPageNavigator.PageType.values()[actionOrdinal];
            final boolean canOpen = PageNavigator.canShowPage(context, actionType, false);
            boolean canTrack = false;
            // SAFE_HOME and UNINSTALL act even when canOpen is false. A BANKING_PROTECTION page
            // that cannot be opened falls through to the upgrade branch.
            if (actionType == IPageNavigator.PageType.SAFE_HOME) {
                // Refreshes the current fragment instead of navigating.
                UiHelper.refreshFeatureView(navigator.currentFragment);
                canTrack = true;
            } else if (actionType == IPageNavigator.PageType.BANKING_PROTECTION && canOpen) {
                final Intent intent = new Intent(context, BankingProtectionActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
                // The transition is applied to the current fragment's activity, so that fragment
                // must be attached when this runs.
                navigator.currentFragment.getActivity().overridePendingTransition(com.telteno.ms.R.anim.slide_in_right, com.telteno.ms.R.anim.slide_out_left);
                canTrack = true;
            } else if (actionType == IPageNavigator.PageType.UNINSTALL) {
                UiHelper.openSettings(context, true);
                canTrack = true;
            } else if (canOpen) {
                navigator.showPage(actionType);
                canTrack = true;
            } else {
                // A page that is shown but cannot be opened leads to a home-or-upgrade screen
                // instead, and the click is tracked with false.
                final Intent intent = NotificationIntents.createHomeOrUpgradeIntent(context);
                context.startActivity(intent);
                canTrack = false;
            }
            // Every tagged click is tracked with its page ordinal and whether the page action ran.
            TrackingHelper.getInstance().trackEvent(35, actionOrdinal, canTrack);
        }
    }

    @Override
    public final void onPageShown(IPageNavigator.PageType pageType) {

    }

    @Override
    public final void onWarningLevelChanged(IPageNavigator.PageType pageType, PageNavigator.PageWarningLevel warningLevel) {
        final String gridItemViewTag = NavigationGridManager.GRID_ITEM_TAG_PREFIX + pageType.toString();
        // The tile is found by the name tag set in rebuildGrid. A page skipped there has no tile,
        // so the lookup yields null and the change is ignored.
        final GridItemView gridItemView = container.findViewWithTag(gridItemViewTag);
        if (gridItemView != null) {
            gridItemView.setExclamationVisibility((warningLevel != PageNavigator.PageWarningLevel.NONE) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Prefix of the string tag that links a tile to its page type for warning updates.
     */
    private static final String GRID_ITEM_TAG_PREFIX = "GRID_ITEM_TAG_";
}
