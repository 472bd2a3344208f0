/*
 * Collects this app's own signing certificates and hashes each with SHA-256. Each hash is
 * formatted as colon-separated upper-case hex and compared with the given fingerprint, ignoring
 * case. Any match gives FLAG_SIGNED_WITH. A missing package entry, no signatures, a null
 * fingerprint or no match all give FLAG_NOT_SIGNED_WITH.
 */
package app.scan;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.util.Locale;

/**
 * Reads the signing state of this app for InstallVerifier: whether the app is signed with the
 * certificate of a given SHA-256 fingerprint ("AB:CD:...", the form keytool shows).
 */
public final class PackageInfoReader {
    /** readFlag's answer when the app is signed with the certificate. */
    public static final int FLAG_SIGNED_WITH = 5873456;
    /** readFlag's answer when it is not, or the signatures can't be read. */
    public static final int FLAG_NOT_SIGNED_WITH = 0;

    private PackageInfoReader() {
    }

    /**
     * @param fingerprint SHA-256 fingerprint of a certificate, as colon-separated hex bytes
     * @return FLAG_SIGNED_WITH when one of the app's signing certificates has this fingerprint,
     *         FLAG_NOT_SIGNED_WITH otherwise
     */
    @SuppressWarnings("deprecation")
    public static int readFlag(Context context, String fingerprint) {
        Signature[] signatures;
        try {
            PackageManager packageManager = context.getPackageManager();
            // From API 28 the code uses signingInfo. With several signers it takes the current
            // signers of the APK; with one signer it takes that signer's certificate history, so a
            // certificate replaced by key rotation can also match.
            if (Build.VERSION.SDK_INT >= 28) {
                PackageInfo info = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
                signatures = info.signingInfo == null ? null
                        : info.signingInfo.hasMultipleSigners() ? info.signingInfo.getApkContentsSigners()
                        : info.signingInfo.getSigningCertificateHistory();
            } else {
                // Before API 28 the deprecated signatures field is the only source, which is why
                // the deprecation warning is suppressed.
                signatures = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return FLAG_NOT_SIGNED_WITH;
        }
        if (signatures == null || fingerprint == null) {
            return FLAG_NOT_SIGNED_WITH;
        }
        for (Signature signature : signatures) {
            // equalsIgnoreCase lets a lower-case fingerprint match, but the colons must be in the
            // same places.
            if (fingerprint.equalsIgnoreCase(sha256Fingerprint(signature.toByteArray()))) {
                return FLAG_SIGNED_WITH;
            }
        }
        return FLAG_NOT_SIGNED_WITH;
    }

    private static String sha256Fingerprint(byte[] certificate) {
        byte[] digest = DigestUtil.digest(DigestUtil.DigestAlgorithm.SHA256, certificate);
        StringBuilder builder = new StringBuilder(digest.length * 3);
        for (int i = 0; i < digest.length; i++) {
            if (i > 0) {
                builder.append(':');
            }
            // Each byte becomes two upper-case hex digits with a colon between bytes, so bytes
            // 0xAB and 0x05 give AB:05. The 0xff mask turns each byte into a value from 0 to 255
            // before formatting.
            builder.append(String.format(Locale.US, "%02X", digest[i] & 0xff));
        }
        return builder.toString();
    }
}
