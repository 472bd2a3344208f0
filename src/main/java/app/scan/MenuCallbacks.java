/*
 * Declares callbacks named after Android activity, menu, key and lifecycle events, taking
 * framework types such as ActionMode, ContextMenu, Menu, MenuItem, KeyEvent and Intent; no
 * implementation appears here, so when each runs and what its boolean means rests with
 * implementers and callers.
 */
package app.scan;

import android.content.Intent;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

public interface MenuCallbacks {
    void onActionModeStarted(ActionMode actionMode);

    /**
     * Carries the same three values as an activity result: the request code, the result code and
     * the returned Intent.
     */
    void onActivityResult(int requestCode, int resultCode, Intent intent);

    void onAttach();

    void onCreateContextMenu(ContextMenu contextMenu, View view);

    boolean onCreateOptionsMenu(Menu menu);

    boolean onNavigateUp();

    void onPostResume();

    boolean onPrepareOptionsMenu(Menu menu);

    void onStop();

    void onDestroy();

    void onNewIntent(Intent intent);

    void onLowMemory();

    boolean onContextItemSelected(MenuItem menuItem);

    boolean onKeyUp(int keyCode, KeyEvent keyEvent);

    void onPreExecute();

    void onRestart();

    void onPostCreate();

    boolean onRequestPermissions(int requestCode);

    boolean onUserLeave();

    void onIntentSent(Intent intent);

    boolean onSearchRequested();

    boolean onBackPressed();

    boolean onKeyDown(int keyCode, KeyEvent keyEvent);

    void onStart();

    boolean onHasOptions();

    boolean onOptionsItemSelected(MenuItem menuItem);

    boolean onPrepareMenu();

    boolean onWindowFocus();
}
