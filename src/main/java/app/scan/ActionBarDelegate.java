package app.scan;

import android.content.Context;
import android.content.res.Configuration;
import android.view.KeyEvent;

/**
 * A window's action bar: its title and display options, its overflow menu, and the keys and
 * configuration changes the window passes on to it.
 */
public abstract class ActionBarDelegate {
    public abstract Context getContext();

    public abstract void setDecorVisible(boolean visible);

    public abstract void setFullscreen(boolean fullscreen);

    /**
     * Called when the window's configuration changes. The base keeps nothing that depends on the
     * configuration, so it does nothing.
     */
    public void onConfigurationChanged(Configuration configuration) {
    }

    public abstract void setTitle(CharSequence title);

    public abstract int getDisplayOptions();

    /** Shows the overflow menu; true when it is showing afterwards. */
    public abstract boolean showOverflowMenu();

    /** Hides the overflow menu; true when one was showing. */
    public abstract boolean hideOverflowMenu();

    /** Hides the menu on the next animation frame; true when that was scheduled. */
    public abstract boolean postHideMenu();

    /** Collapses an expanded action view; true when there was one. */
    public abstract boolean collapseActionView();

    /** True when the bar consumed the key. */
    public abstract boolean handleKeyUp(KeyEvent event);

    /** True when a menu item had the shortcut and was run. */
    public abstract boolean performShortcut(int keyCode, KeyEvent event);

    /** Drops a hide that postHideMenu() scheduled and that has not run yet. */
    abstract void cancelPendingHide();

    public abstract void setHierarchyChanged(boolean changed);
}
