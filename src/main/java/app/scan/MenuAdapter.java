/*
 * Feeds a MenuBuilder's items to a list view, taking the overflow list after refreshItems when
 * expanded items are requested and the visible items otherwise. The menu's selected item is left
 * out: updateCheckedPosition finds its index in the overflow list, getCount reports one fewer item
 * and getItemAt steps over that index. notifyDataSetChanged recomputes the index before notifying,
 * so the count and positions agree.
 */
package app.scan;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.AbstractCollection;
import java.util.AbstractList;
import java.util.ArrayList;

public final class MenuAdapter extends BaseAdapter {
    public MenuBuilder menu;
    boolean forceShowIcon;
    /**
     * -1 means no item is hidden.
     */
    private int checkedPosition = -1;
    private final LayoutInflater inflater;
    private final int itemLayoutRes;
    private final boolean useExpandedItems;

    public MenuAdapter(MenuBuilder menuBuilder, LayoutInflater layoutInflater, boolean z, int i) {
        this.useExpandedItems = z;
        this.inflater = layoutInflater;
        this.menu = menuBuilder;
        this.itemLayoutRes = i;
        updateCheckedPosition();
    }

    @Override
    public final int getCount() {
        AbstractCollection items;
        if (this.useExpandedItems) {
            this.menu.refreshItems();
            items = this.menu.overflowItems;
        } else {
            items = this.menu.getVisibleItems();
        }
        if (this.checkedPosition < 0) {
            return items.size();
        }
        return items.size() - 1;
    }

    public final MenuItemModel getItemAt(int position) {
        AbstractList items;
        if (this.useExpandedItems) {
            this.menu.refreshItems();
            items = this.menu.overflowItems;
        } else {
            items = this.menu.getVisibleItems();
        }
        // Example: overflow [A, B, C] with B selected gives checkedPosition 1 and getCount 2, and
        // positions 0 and 1 map to A and C.
        if (this.checkedPosition >= 0 && position >= this.checkedPosition) {
            position++;
        }
        return (MenuItemModel) items.get(position);
    }

    @Override
    public final long getItemId(int position) {
        return (long) position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = this.inflater.inflate(this.itemLayoutRes, parent, false);
        }
        int groupId = getItemAt(position).getGroupId();
        // The first row compares against itself, so it never shows a group divider; later rows
        // show one only when the group id changes and the menu enables dividers.
        int previousGroupId = position + -1 >= 0 ? getItemAt(position - 1).getGroupId() : groupId;
        ((MenuItemView) convertView).setGroupDividerEnabled(this.menu.isGroupDividerEnabled() && groupId != previousGroupId);
        MenuViews.ItemBinder itemBinder = (MenuViews.ItemBinder) convertView;
        if (this.forceShowIcon) {
            ((MenuItemView) convertView).setForceShowIcon(true);
        }
        itemBinder.bindItem(getItemAt(position));
        return convertView;
    }

    /**
     * Falls back to -1 when nothing is selected or the selected item is not in the overflow list;
     * matching is by reference, not equals.
     */
    private void updateCheckedPosition() {
        MenuItemModel menuItemModel = this.menu.selectedItem;
        if (menuItemModel != null) {
            this.menu.refreshItems();
            ArrayList arrayList = this.menu.overflowItems;
            int size = arrayList.size();
            for (int i = 0; i < size; i++) {
                if (((MenuItemModel) arrayList.get(i)) == menuItemModel) {
                    this.checkedPosition = i;
                    return;
                }
            }
        }
        this.checkedPosition = -1;
    }

    @Override
    public final void notifyDataSetChanged() {
        updateCheckedPosition();
        super.notifyDataSetChanged();
    }

    @Override
    public final Object getItem(int i) {
        return getItemAt(i);
    }
}
