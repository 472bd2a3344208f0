/*
 * Holds a mutable pair of double coordinates and reports fixed API-level checks.
 */
package app.scan;

import android.os.Build;

public final class PointD {
    public double x;
    public double y;

    public PointD(double d, double d2) {
        this.x = d;
        this.y = d2;
    }

    @Override
    public final String toString() {
        // Example: x 1.5 and y 2.0 print "PointD, x: 1.5, y: 2.0".
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("PointD");
        stringBuilder.append(", x: ");
        stringBuilder.append(this.x);
        stringBuilder.append(", y: ");
        stringBuilder.append(this.y);
        return stringBuilder.toString();
    }

    public static boolean isSupported() {
        return true;
    }

    public static boolean isLollipopOrLater() {
        // True on API 20 and above.
        if (Build.VERSION.SDK_INT >= 20) {
            return true;
        }
        return false;
    }

    public static boolean isOreoOrLater() {
        if (Build.VERSION.SDK_INT >= 26) {
            return true;
        }
        return false;
    }
}
