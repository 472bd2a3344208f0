/*
 * Callback that tests a string in a given Android context and returns true on a match.
 */
package app.scan;

import android.content.Context;

public abstract interface ContextStringPredicate
{
  public abstract boolean matches(Context context, String string);
}
