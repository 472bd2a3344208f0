/*
 * Holds one item's group id and its action-button flag, both fixed at construction. actionButton
 * is package-private so MenuBuilder.refreshItems can read it directly when it picks the overflow
 * items.
 */
package app.scan;

/**
 * One item of a {@link MenuBuilder}: the group it belongs to, and whether it shows as an action
 * button in the bar rather than in the overflow list.
 */
public class MenuItemModel {
    private final int groupId;
    final boolean actionButton;

    public MenuItemModel(int groupId, boolean actionButton) {
        this.groupId = groupId;
        this.actionButton = actionButton;
    }

    public int getGroupId() {
        return groupId;
    }
}
