/*
 * Looks up string resources by name in the package that owns one fixed resource id of this app,
 * and returns null when no string of that name exists.
 */
package app.scan;

import android.content.Context;
import android.content.res.Resources;

import javax.annotation.Nullable;

public final class StringResourceResolver {
    public final Resources resources;
    public final String packageName;

    public StringResourceResolver(Context context) {
        if (context == null) {
            throw new NullPointerException("null reference");
        }
        this.resources = context.getResources();
        this.packageName = this.resources.getResourcePackageName(2131755926);
    }

    @Nullable
    public final String getStringByName(String str) {
        int i;
        // getIdentifier returns 0 for an unknown name, which is mapped to null so that getString
        // is never called with 0, since it would throw.
        int identifier = this.resources.getIdentifier(str, "string", this.packageName);
        if (identifier == 0) {
            i = 1;
        } else {
            i = 0;
        }
        if (i != 0) {
            return null;
        }
        return this.resources.getString(identifier);
    }
}
