/*
 * Declares only the callback a presenter uses to report that a submenu opened or a menu closed.
 */
package app.scan;

/**
 * Shows the items of a {@link MenuBuilder}, for example as an overflow list.
 */
public interface MenuPresenter {

    /**
     * Told when the presenter opens a submenu and when it closes a menu.
     */
    interface MenuPresenterCallback {
        /** True when the callback handled the opening of subMenu. */
        boolean onSubMenuSelected(MenuBuilder subMenu);

        void onCloseMenu(MenuBuilder menu, boolean allMenusAreClosing);
    }
}
