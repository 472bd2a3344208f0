package app.scan;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.telteno.ms.engine.MobileSecurityApplication;

import java.io.ByteArrayOutputStream;
import java.util.Locale;

/**
 * The value container for the information of an installed package.
 */
public final class AppInfo {

    /**
     * The package name of the application.
     */
    private final String packageName;

    /**
     * The displayable label of the application.
     */
    private final String label;

    /**
     * The package name of the installer, which may be null; it is sent as app_store.
     */
    private final String installerPackage;

    /**
     * SHA-256 based hash of the package name.
     */
    public final String packageHash;

    /**
     * Constructs a new value container from the given {@link PackageInfo}.
     * @param packageInfo The package info.
     */
    public AppInfo(PackageInfo packageInfo) {
        packageName = packageInfo.packageName;
        // For example, a package name gives "x" followed by the lowercase hex SHA-256 digest.
        packageHash = hashPackageName(packageName);
        PackageManager packageManager = MobileSecurityApplication.getContext().getPackageManager();
        String loadedLabel = packageInfo.applicationInfo.loadLabel(packageManager).toString();
        // Labels that are blank after trimming are replaced by the package name, while the
        // untrimmed label is kept otherwise.
        label = TextUtils.isEmpty(loadedLabel.trim()) ? packageName : loadedLabel;

        installerPackage = packageManager.getInstallerPackageName(packageName);
    }

    /**
     * Constructs a new value container for the given package.
     * @param packageName The package name.
     * @throws PackageManager.NameNotFoundException If the package is not found.
     */
    public AppInfo(String packageName) throws PackageManager.NameNotFoundException {
        this(MobileSecurityApplication.getContext().getPackageManager().getPackageInfo(packageName,
                                                                              0 /* no flags */));
    }

    public JsonObject toMessage() {
        JsonObject map = new JsonObject();
        JsonElement value;
        value = packageName == null ? null : new JsonPrimitive(packageName);
        // Values that cannot be converted are stored as explicit JSON nulls, so all three keys are
        // always present.
        map.add("package", value == null ? JsonNull.INSTANCE : value);
        value = label == null ? null : new JsonPrimitive(label);
        map.add("label", value == null ? JsonNull.INSTANCE : value);
        value = installerPackage == null ? null : new JsonPrimitive(installerPackage);
        map.add("app_store", value == null ? JsonNull.INSTANCE : value);
        return map;
    }

    // Returns the application icon as a PNG data URI, or an empty string on failure.
    public String getIconDataUri() {
        try {
            PackageManager packageManager = MobileSecurityApplication.getContext().getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);

            Drawable drawable = packageInfo.applicationInfo.loadIcon(packageManager);
            Bitmap bitmap;
            if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
                bitmap = ((BitmapDrawable) drawable).getBitmap();
            } else {
                // Drawables with no intrinsic size, such as plain colors, are drawn onto a 1x1
                // bitmap.
                if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
                    bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                } else {
                    bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                }

                Canvas c = new Canvas(bitmap);
                drawable.setBounds(0, 0, c.getWidth(), c.getHeight());
                drawable.draw(c);
            }

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);

            // The flag value 0 selects Base64.DEFAULT, which inserts line breaks in the output.
            return "data:image/png;base64," + Base64.encodeToString(out.toByteArray(), 0);
        } catch (Exception e) {}
        return "";
    }

    public static String hashPackageName(String packageName) {
        String hash = DigestUtil.digestHex(DigestUtil.DigestAlgorithm.SHA256, packageName);
        if (hash != null) {
            // The hex digest is prefixed with "x" and lowercased with Locale.ENGLISH so the result
            // does not depend on the device locale.
            hash = "x" + hash.toLowerCase(Locale.ENGLISH);
        }
        return hash;
    }
}
