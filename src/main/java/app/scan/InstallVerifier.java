/*
 * Runs an install-integrity check that repeats at most once every five minutes, using the shared
 * lastCheckTime timestamp as the throttle. Each run uses isCallerAllowed and
 * PackageInfoReader.readFlag to pick an outcome. On the failing branch it tracks event 62 and
 * shows error dialog 114, whose VerifyDialogListener can restamp the timestamp. It then compares
 * the running package name with an expected value and, on a mismatch, reports event 63, waits
 * twenty seconds and kills the process. Every string comes from decodeString, which XORs entries
 * of a static table set up in the class initializer.
 */
package app.scan;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import com.telteno.ms.tracking.TrackingHelper;
import com.telteno.ms.ui.AppDialog;

public final class InstallVerifier {

    /**
     * 300000 ms is five minutes; a check runs only once more than this has passed since
     * lastCheckTime.
     */
    private static final long VALIDATION_CACHE_TTL = 300000L;
    /**
     * Package-private so VerifyDialogListener can restamp it; the initial 0 makes the first call
     * run, since now minus 0 exceeds the TTL.
     */
    static long lastCheckTime = 0;

    private static char[] stringTable;
    private static long xorKey;

    static {
        // Fills the table and key before any decodeString call can run.
        initStringTable();
    }

    /**
     * Verifies the app's signatures and package name, at most once per validation period.
     */
    public static void verifyInstallation(Context context, FragmentActivity activity) {
        boolean isCached;

        // Example: last check at 1,000,000 ms and a call at 1,250,000 gives 250,000, which is not
        // above 300,000, so nothing runs; a call at 1,400,000 runs the check.
        if (System.currentTimeMillis() - lastCheckTime > VALIDATION_CACHE_TTL) {
            isCached = true;
        } else {
            isCached = false;
        }

        if (isCached) {
            // Stamped before the checks, so a concurrent or repeated call within the TTL skips the
            // work.
            lastCheckTime = System.currentTimeMillis();

            // the decoded strings below are not used further
            decodeString('\0', 16, 0).intern();
            decodeString('\ue24e', 18, 16).intern();

            // Branches are tried in order; only the one where readFlag does not return 5873456
            // tracks an event and shows the dialog.
            if (!isCallerAllowed()) {
                decodeString('\0', 16, 0).intern();
                decodeString('\0', 24, 191).intern();
            } else if (5873456 == PackageInfoReader.readFlag(
                    context,
                    decodeString('\0', 95, 34).intern())) {
                decodeString('\0', 16, 0).intern();
                decodeString('\udbfc', 28, 163).intern();
            } else if (5873456 != PackageInfoReader.readFlag(
                    context,
                    decodeString('\ub6ed', 95, 344).intern())) {
                decodeString('\0', 16, 0).intern();
                decodeString('\u797b', 41, 267).intern();
                TrackingHelper.getInstance().trackEvent(62,
                        decodeString('\uaed7', 27, 215).intern());
                // force a new check once the dialog is dismissed
                lastCheckTime = 0;

                // Dialog 114 has no title or message arguments; its listener restamps
                // lastCheckTime when the result code is 2.
                AppDialog.showErrorDialog(114,
                        null, null, activity, new VerifyDialogListener());
            } else {
                decodeString('\0', 16, 0).intern();
                decodeString('\0', 34, 129).intern();
            }

            // running under an unexpected package name: report and terminate
            String packageName = context.getPackageName();
            // Compared even after the dialog branch, so a package-name mismatch still ends the
            // process.
            if (!packageName.equals(decodeString('\uaed7', 27, 215).intern())) {
                decodeString('\0', 16, 0).intern();
                decodeString('\0', 25, 242).intern();
                TrackingHelper
                        .getInstance()
                        .trackEvent(
                                63,
                                decodeString('\uaed7', 27, 215).intern(),
                                packageName);
                try {
                    // Blocks the calling thread for 20 s; an interrupt only prints the trace, and
                    // the process is still killed.
                    Thread.sleep(20000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // System.exit(0) follows as a second way to end the process.
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
            }

            context
                    .getPackageManager()
                    .getInstallerPackageName(
                            decodeString('\uaed7', 27, 215).intern());
            isCallerAllowed();
        }
    }

    /**
     * True unless the two decoded table entries are equal.
     */
    private static boolean isCallerAllowed() {
        return !decodeString('\0', 36, 308).intern().equals(
                decodeString('\0', 95, 34).intern());
    }

    // XOR-decodes length chars of the string table starting at offset
    private static String decodeString(char key, int length, int offset) {
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            // The cast keeps the low 16 bits of index times xorKey; with key '\0' and i = 0 both
            // XOR terms are 0, so the table char comes back unchanged.
            chars[i] = (char) (stringTable[offset + i] ^ i * xorKey ^ key);
        }
        return new String(chars);
    }

    static void initStringTable() {
        xorKey = 8513243279137882168L;
        stringTable = new char[]{};
    }

}
