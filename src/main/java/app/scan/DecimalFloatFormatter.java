/*
 * Formats floats with digit grouping and a fixed number of decimal places, and builds a numeric
 * tag string for a wake lock from the process id and the lock's identity hash.
 */
package app.scan;

import android.os.PowerManager;
import android.text.TextUtils;

import java.text.DecimalFormat;

public final class DecimalFloatFormatter implements FloatFormatter {
    private DecimalFormat formatter;

    public DecimalFloatFormatter() {
    }

    @Override
    public final String format(float f) {
        return this.formatter.format((double) f);
    }

    /**
     * For i=2 the loop yields ".00", giving the pattern ###,###,###,##0.00; an i of 0 or less adds
     * nothing, so values print as whole numbers.
     */
    public DecimalFloatFormatter(int i) {
        StringBuffer stringBuffer = new StringBuffer();
        for (int i2 = 0; i2 < i; i2++) {
            if (i2 == 0) {
                stringBuffer.append(".");
            }
            stringBuffer.append("0");
        }
        this.formatter = new DecimalFormat("###,###,###,##0" + stringBuffer.toString());
    }

    public static String wakeLockTag(PowerManager.WakeLock wakeLock) {
        // ORs the pid, shifted into the high 32 bits, with the identity hash; pid 1234 and hash 5
        // give "5299989643269".
        String lockId = String.valueOf(String.valueOf(((((long) android.os.Process.myPid()) << 32) | ((long) System.identityHashCode(wakeLock)))));
        String suffix = String.valueOf((TextUtils.isEmpty(null) ? "" : null));
        if (suffix.length() != 0) {
            return lockId.concat(suffix);
        }
        return new String(lockId);
    }
}
