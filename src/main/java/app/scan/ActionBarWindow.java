/*
 * The bar view contract that a window delegates to, covering its title, overflow menu, expanded
 * action view and menu callbacks. The overflow show and hide methods report through their boolean
 * result whether the state changed.
 */
package app.scan;

import android.content.Context;
import android.view.Menu;
import android.view.View;

/**
 * The bar view a window shows its title and menu in, with its overflow menu and the action view
 * an item can expand into.
 */
public interface ActionBarWindow {
    Context getContext();

    void setTitle(CharSequence title);

    int getDisplayOptions();

    /** True when the overflow menu is showing afterwards. */
    boolean showOverflowMenu();

    /** True when an overflow menu was showing and is now hidden. */
    boolean hideOverflowMenu();

    /** The bar's own view. */
    View getView();

    boolean hasExpandedActionView();

    void collapseActionView();

    void setMenuCallbacks(MenuPresenter.MenuPresenterCallback presenterCallback,
            MenuBuilder.MenuBuilderCallback menuCallback);

    /** The bar's menu, or null before it has one. */
    Menu getMenu();

    void dismissPopupMenus();
}
