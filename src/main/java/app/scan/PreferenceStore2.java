/*
 * Single accessor for the SharedPreferences that back a cached value.
 */
package app.scan;

import android.content.SharedPreferences;

/**
 * Gives the shared preferences that a cached preference value lives in.
 */
public interface PreferenceStore2 {
    SharedPreferences getPreferences();
}
