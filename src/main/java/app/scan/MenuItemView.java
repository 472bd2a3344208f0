package app.scan;

/**
 * Display options of a menu list row, set by the adapter that fills the row.
 */
public interface MenuItemView {
    /** Whether the row draws a divider above it, where a new group of items starts. */
    void setGroupDividerEnabled(boolean enabled);

    /** Whether the row shows the item's icon even where menus normally leave icons out. */
    void setForceShowIcon(boolean forceShow);
}
