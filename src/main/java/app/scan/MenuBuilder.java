/*
 * Keeps a menu's items in two lists: visibleItems, which the owner edits in place through
 * getVisibleItems, and overflowItems, a copy of the items that are not action buttons, which
 * refreshItems rebuilds. The overflow list changes only when refreshItems runs, so it must be
 * called again after the visible items or their flags change.
 */
package app.scan;

import android.view.MenuItem;

import java.util.ArrayList;

/**
 * A menu's items: the visible ones in menu order, those of them that go to the overflow list, and
 * the item currently expanded in the bar.
 */
public class MenuBuilder {

    /**
     * Told when an item of the menu is chosen and when the menu switches how it is shown.
     */
    public interface MenuBuilderCallback {
        /** True when the callback handled the item. */
        boolean onMenuItemSelected(MenuBuilder menu, MenuItem item);

        void onMenuModeChange(MenuBuilder menu);
    }

    /** The item expanded in the bar, or null; overflow lists leave it out. */
    public MenuItemModel selectedItem;

    /** The visible items that do not show as action buttons, as of the last refreshItems(). */
    public final ArrayList<MenuItemModel> overflowItems = new ArrayList<>();

    private final ArrayList<MenuItemModel> visibleItems = new ArrayList<>();
    private boolean groupDividerEnabled;

    /** The visible items in menu order; the menu's owner adds and removes items here. */
    public ArrayList<MenuItemModel> getVisibleItems() {
        // Returns the list itself, not a copy, so changes the caller makes are what refreshItems
        // reads next.
        return visibleItems;
    }

    /** Rebuilds overflowItems from the visible items that are not action buttons. */
    public void refreshItems() {
        // Clearing first keeps a repeated refresh from adding an item twice. Menu order is kept,
        // and an empty visible list leaves the overflow list empty.
        overflowItems.clear();
        for (MenuItemModel item : visibleItems) {
            if (!item.actionButton) {
                overflowItems.add(item);
            }
        }
    }

    /** Whether lists of this menu draw a divider where one group of items ends. */
    public boolean isGroupDividerEnabled() {
        return groupDividerEnabled;
    }

    public void setGroupDividerEnabled(boolean enabled) {
        groupDividerEnabled = enabled;
    }
}
