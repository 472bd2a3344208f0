/*
 * Answers whether the device reports the watch or "cn.google" system feature, caching each answer
 * in a static field after the first query; as a StringProcessor it returns its input unchanged.
 */
package app.scan;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

public final class FeatureChecks implements StringProcessor {
    public static Boolean cachedFlag;
    private static Boolean watchCache = null;
    private static Boolean cnCache = null;

    @TargetApi(20)
    public static boolean isWatch(Context context) {
        boolean z = true;
        if (watchCache == null) {
            // Below API 20 the feature is not queried and the cached answer is false; once cached,
            // later calls ignore the context.
            if (Build.VERSION.SDK_INT < 20 || !context.getPackageManager().hasSystemFeature("android.hardware.type.watch")) {
                z = false;
            }
            watchCache = Boolean.valueOf(z);
        }
        return watchCache.booleanValue();
    }

    @TargetApi(21)
    public static boolean hasCnFeature(Context context) {
        // Same caching for "cn.google", queried only from API 21.
        Boolean valueOf = cnCache != null ? cnCache : Build.VERSION.SDK_INT >= 21 ? Boolean.valueOf(context.getPackageManager().hasSystemFeature("cn.google")) : Boolean.valueOf(false);
        cnCache = valueOf;
        return cnCache.booleanValue();
    }

    @Override
    public final String transform(String str) {
        return str;
    }
}
