/*
 * Adapts an ActionBarWindow to the ActionBarDelegate contract: title, display options,
 * overflow-menu and action-view calls are forwarded to the window, while decor visibility and
 * fullscreen requests are ignored. Hiding the menu is deferred through one reusable Runnable
 * posted on the window's view, which is why postHideMenu and cancelPendingHide must both use that
 * same instance. The first performShortcut call installs the panel-close and menu-mode callbacks
 * on the window before any menu handles a key.
 */
package app.scan;

import android.content.Context;
import android.content.res.Configuration;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import androidx.core.view.ViewCompat;

import java.util.ArrayList;

/**
 * An action bar that passes the window's calls on to its bar view.
 */
final class ActionBarWindowCallback extends ActionBarDelegate {

    private final ActionBarWindow window;
    private boolean initialized;
    private java.lang.Runnable hideMenuTask;
    private boolean focused;
    private final ArrayList<Object> listeners = new ArrayList<>();

    ActionBarWindowCallback(ActionBarWindow window) {
        this.window = window;
        // One Runnable is created here and kept so that removeCallbacks in postHideMenu and
        // cancelPendingHide can find and drop a hide that is already queued; a new lambda per call
        // would never match.
        hideMenuTask = window::hideOverflowMenu;
    }

    @Override
    public final Context getContext() {
        return window.getContext();
    }

    @Override
    public final void setDecorVisible(boolean visible) {
    }

    @Override
    public final void setFullscreen(boolean fullscreen) {
    }

    @Override
    public final void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
    }

    @Override
    public final void setTitle(CharSequence title) {
        window.setTitle(title);
    }

    @Override
    public final int getDisplayOptions() {
        return window.getDisplayOptions();
    }

    @Override
    public final boolean showOverflowMenu() {
        return window.showOverflowMenu();
    }

    @Override
    public final boolean hideOverflowMenu() {
        return window.hideOverflowMenu();
    }

    @Override
    public final boolean postHideMenu() {
        // Removing the queued task first keeps repeated calls from stacking, so at most one hide
        // runs on the next animation frame.
        window.getView().removeCallbacks(hideMenuTask);
        ViewCompat.postOnAnimation(window.getView(), hideMenuTask);
        return true;
    }

    @Override
    public final boolean collapseActionView() {
        boolean hasExpanded;
        // The return value reports whether an expanded action view existed, so the caller knows
        // whether the call was consumed.
        if ((hasExpanded = window.hasExpandedActionView())) {
            window.collapseActionView();
        }

        return hasExpanded;
    }

    @Override
    public final boolean handleKeyUp(KeyEvent event) {
        // Action value 1 is KeyEvent.ACTION_UP, so the overflow menu opens on key release; the
        // event is reported as handled whether or not it was a release.
        if (event.getAction() == 1) {
            window.showOverflowMenu();
        }

        return true;
    }

    @Override
    public final boolean performShortcut(int keyCode, KeyEvent event) {
        boolean handled = false;
        // The callbacks are set lazily on the first shortcut only; the flag makes later calls skip
        // this step.
        if(!initialized){
            window.setMenuCallbacks(new PanelCloseCallback(),new MenuModeCallback());
            initialized=true;
        }

        Menu menu;
        if((menu=window.getMenu())!=null)
        {
            // Without an event the device id -1 is used, which is
            // KeyCharacterMap.VIRTUAL_KEYBOARD.
            int deviceId = event!=null?event.getDeviceId():-1;

            // Keyboard type 1 is KeyCharacterMap.NUMERIC; any other type puts the menu into qwerty
            // mode so shortcuts are matched against letter keys.
            menu.setQwertyMode(KeyCharacterMap.load(deviceId).getKeyboardType()!=1);
            handled=menu.performShortcut(keyCode,event,0);
        }
        return handled;
    }

    @Override
    final void cancelPendingHide() {
        window.getView().removeCallbacks(hideMenuTask);
    }

    @Override
    public final void setHierarchyChanged(boolean changed) {
        // Only a real change of state walks the listener list; passing the current value again
        // does nothing.
        if (changed != focused) {
            focused = changed;
            int count = listeners.size();

            for(int i = 0; i < count; ++i) {
                listeners.get(i);
            }
        }

    }

    final class MenuModeCallback implements MenuBuilder.MenuBuilderCallback {

        @Override
        public final boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
            return false;
        }

        @Override
        public final void onMenuModeChange(MenuBuilder menu) {
        }
    }

    final class PanelCloseCallback implements MenuPresenter.MenuPresenterCallback {
        /**
         * Set while dismissPopupMenus runs, so a nested onCloseMenu that arrives during that call
         * returns without dismissing again.
         */
        private boolean closing;

        @Override
        public final boolean onSubMenuSelected(MenuBuilder menu) {
            return false;
        }

        @Override
        public final void onCloseMenu(MenuBuilder menu, boolean allMenusAreClosing) {

            if(!closing)
            {
                closing=true;
                window.dismissPopupMenus();
                closing=false;
            }
        }
    }
}
