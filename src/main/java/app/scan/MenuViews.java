/*
 * Groups the row binder that fills one menu list row from a MenuItemModel.
 */
package app.scan;

/**
 * The views that show the items of a {@link MenuBuilder}.
 */
public interface MenuViews {

    /**
     * A list row that shows one menu item.
     */
    interface ItemBinder {
        void bindItem(MenuItemModel item);
    }
}
