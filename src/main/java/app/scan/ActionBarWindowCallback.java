package app.scan;

import android.content.Context;
import android.content.res.Configuration;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import androidx.core.view.ViewCompat;

import java.util.AbstractCollection;
import java.util.AbstractList;

/**
 * Every ActionBarWindow call goes through a null reference, so each of these methods throws
 * NullPointerException when it runs.
 */
final class ActionBarWindowCallback extends ActionBarDelegate {

    private boolean initialized;
    private java.lang.Runnable hideMenuTask;
    private boolean focused;

    @Override
    public final Context getContext() {
        return ((ActionBarWindow)null).getContext();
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
        ((ActionBarWindow)null).setTitle(title);
    }

    @Override
    public final int getDisplayOptions() {
        return ((ActionBarWindow)null).getDisplayOptions();
    }

    @Override
    public final boolean isOverflowShowing() {
        return ((ActionBarWindow)null).showOverflowMenu();
    }

    @Override
    public final boolean isMenuOpen() {
        return ((ActionBarWindow)null).hideOverflowMenu();
    }

    @Override
    public final boolean postHideMenu() {
        ((ActionBarWindow)null).getView().removeCallbacks(hideMenuTask);
        ViewCompat.postOnAnimation(((ActionBarWindow)null).getView(), hideMenuTask);
        return true;
    }

    @Override
    public final boolean hideOverflowMenu() {
        boolean hasExpanded;
        if ((hasExpanded = ((ActionBarWindow)null).hasExpandedActionView())) {
            ((ActionBarWindow)null).collapseActionView();
        }

        return hasExpanded;
    }

    @Override
    public final boolean handleKeyUp(KeyEvent event) {
        if (event.getAction() == 1) {
            ((ActionBarWindow)null).showOverflowMenu();
        }

        return true;
    }

    @Override
    public final boolean performShortcut(int keyCode, KeyEvent event) {
        boolean handled = false;
        if(!initialized){
            ((ActionBarWindow)null).setMenuCallbacks(new PanelCloseCallback(),new MenuModeCallback());
            initialized=true;
        }

        Menu menu;
        if((menu=((ActionBarWindow)null).getMenu())!=null)
        {
            int deviceId = event!=null?event.getDeviceId():-1;

            // Keyboard type 1 is NUMERIC. For any other keyboard type, shortcuts are resolved in
            // qwerty mode, and a null event loads the keyboard map for device -1.
            menu.setQwertyMode(KeyCharacterMap.load(deviceId).getKeyboardType()!=1);
            handled=menu.performShortcut(keyCode,event,0);
        }
        return handled;
    }

    @Override
    final void cancelPendingHide() {
        ((ActionBarWindow)null).getView().removeCallbacks(hideMenuTask);
    }

    @Override
    public final void setHierarchyChanged(boolean changed) {
        if (changed != focused) {
            focused = changed;
            int count = ((AbstractCollection)null).size();

            for(int i = 0; i < count; ++i) {
                ((AbstractList)null).get(i);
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
        private boolean closing;

        @Override
        public final boolean onSubMenuSelected(MenuBuilder menu) {
            return false;
        }

        @Override
        public final void onCloseMenu(MenuBuilder menu, boolean allMenusAreClosing) {

            // The closing flag stops a recursive close, where dismissPopupMenus calls back into
            // onCloseMenu.
            if(!closing)
            {
                closing=true;
                ((ActionBarWindow)null).dismissPopupMenus();
                closing=false;
            }
        }
    }
}
