/*
 * Abstract base for a contextual action mode. Subclasses supply the title, subtitle, custom view,
 * menu and menu inflater, and handle finish and invalidate. A Callback receives the create,
 * prepare, item-click and destroy events.
 */
package app.scan;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

public abstract class ActionMode2 {
    Object tag;
    boolean titleOptionalHint;

    /**
     * Each Callback method receives the ActionMode2 it concerns, so one callback can serve several
     * modes.
     */
    public interface Callback {
        boolean onActionItemClicked(ActionMode2 actionMode, MenuItem menuItem);

        boolean onCreateActionMode(ActionMode2 actionMode, Menu menu);

        void onDestroyActionMode(ActionMode2 actionMode);

        boolean onPrepareActionMode(ActionMode2 actionMode, Menu menu);
    }

    public abstract void finish();

    public abstract View getCustomView();

    public abstract Menu getMenu();

    public abstract MenuInflater getMenuInflater();

    public abstract CharSequence getSubtitle();

    public abstract CharSequence getTitle();

    public abstract void invalidate();

    public abstract void setCustomView(View view);

    public abstract void setSubtitle(CharSequence charSequence);

    public abstract void setSubtitleResource(int i);

    public abstract void setTitle(CharSequence charSequence);

    public abstract void setTitleResource(int i);

    public void setTitleOptionalHint(boolean titleOptional) {
        this.titleOptionalHint = titleOptional;
    }

    public boolean isTitleOptionalHint() {
        return false;
    }
}
