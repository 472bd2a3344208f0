/*
 * Turns a file into lookup requests and judges the filled-in requests into a verdict. createSource
 * picks an entry type for the file. collectEntries builds the request list: the sha1, plus
 * certificate and manifest hashes for non-strict APKs. scan reads each entry's version against
 * fixed ranges: 90 to 100 is infected, 10 to 89 is PUA, 0 to 9 or 101 is clean, and a negative
 * version means unknown. applyInfection writes a detection name and type into the caller's
 * Infection.
 */
package app.scan;

import android.text.TextUtils;

import com.telteno.ufo.Infection;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Scanner core.
 *
 * In short, takes a file as an argument and returns malware status.
 */
public final class ScanResolver {
    public String label;
    public boolean system;
    public boolean trusted;
    public List<ScanHint> entries;

    /**
     * With verify false the file is taken as an APK without any checks. Otherwise it must be an
     * existing, readable, regular file, tested for EICAR first, then APK, then against the
     * strategies. Any other case gives null. ApkFile is given whether the file is not a split.
     */
    protected static FileEntry createSource(File file, boolean verify, List<ScanResolver> strategies) {
        if (!verify) {
            return new ApkFile(file, !InputFactory.isSplit(file));
        }
        else if (file.exists() && file.isFile() && file.canRead()) {
            if (InputFactory.isEicar(file))
                return new EicarFile(file);
            else if (InputFactory.isApk(file))
                return new ApkFile(file, !InputFactory.isSplit(file));
            else if (strategies != null && strategies.size() > 0)
                return InputFactory.createFromList(file, strategies);
        }
        return null;
    }

    /**
     * Builds the lookup requests for the given source
     */
    public static ArrayList<DoormanClient2.RequestOptions> collectEntries(final FileEntry source) {
        if (source == null) {
            return new ArrayList<DoormanClient2.RequestOptions>();
        }
        else if (source.getType() == FileEntry.ThreatType.APK) {
            return collectFromApk((ApkFile) source);
        }
        else if (source.getType() == FileEntry.ThreatType.ONLINE_PRECOGNIZED) {
            /**
             * Only a single SHA1 request
             */
            ArrayList<DoormanClient2.RequestOptions> entries = new ArrayList<>();
            String sha1 = source.getSha1();
            entries.add(new DoormanClient2.RequestOptions(sha1));
            return entries;
        }
        // Any other entry type gets an empty request list.
        return new ArrayList<>();
    }

    /**
     * Adds the sha1 first when present; strict APKs stop there. Certificate digests and then
     * manifest hashes are added only while the list holds fewer than 512 entries, so the total is
     * capped at 512. For example, a sha1 plus 600 certificates gives 1 + 511 entries and no
     * manifest hashes.
     */
    private static ArrayList<DoormanClient2.RequestOptions> collectFromApk(final ApkFile apk) {
        ArrayList<DoormanClient2.RequestOptions> entries = new ArrayList<>();
        String sha1 = apk.getSha1();
        if (sha1 != null) {
            entries.add(new DoormanClient2.RequestOptions(sha1));
        }
        if (!apk.strict) {
            /**
             * Collect signing certificate hashes
             */
            Set<ApkFile.CertInfo> certs = apk.loadCertificates();
            if (certs != null) {
                for (final ApkFile.CertInfo cert : certs) {
                    if (entries.size() < 512) {
                        entries.add(new DoormanClient2.RequestOptions(cert.digest));
                    }
                    else {
                        break;
                    }
                }
            }
            /**
             * Collect manifest hashes
             */
            Set<String> digests = apk.computeManifestHashes();
            if (digests != null) {
                for (final String digest : digests) {
                    if (entries.size() < 512) {
                        entries.add(new DoormanClient2.RequestOptions(digest));
                    }
                    else {
                        break;
                    }
                }
            }
        }
        return entries;
    }

    /**
     * A null source or a null entry list gives UNKNOWN with NORMAL detail; otherwise the entry
     * type picks the judging method.
     */
    public static ScanResolver.ScanResult scan(FileEntry source, List<DoormanClient2.RequestOptions> entries, Infection infection) {
        if (source == null || entries == null) {
            return new ScanResult(ScannerService.ScanResult.UNKNOWN, ScanResult.ScanDetail.NORMAL);
        }
        else if (source.getType() == FileEntry.ThreatType.APK) {
            return scanApk((ApkFile) source, entries, infection);
        }
        else if (source.getType() == FileEntry.ThreatType.ONLINE_PRECOGNIZED) {
            return scanOnline(entries, infection);
        }
        return new ScanResult(ScannerService.ScanResult.UNKNOWN, ScanResult.ScanDetail.NORMAL);
    }

    /**
     * The first entry whose version falls in a known range decides the verdict. Entries outside
     * every range are skipped, so versions [-1, 50] give INFECTED_PUA. A clean 101 carries detail
     * _101, and a list with no match gives UNKNOWN.
     */
    static ScanResolver.ScanResult scanOnline(List<DoormanClient2.RequestOptions> entries, Infection infection) {
        for (final DoormanClient2.RequestOptions entry : entries) {
            if (entry.version >= 90 && entry.version <= 100) {
                applyInfection(infection, entry.serviceName, entry.endpoint, true);
                return new ScanResult(ScannerService.ScanResult.INFECTED, ScanResult.ScanDetail.NORMAL);
            }
            else if (entry.version >= 10 && entry.version <= 89) {
                applyInfection(infection, entry.serviceName, entry.endpoint, false);
                return new ScanResult(ScannerService.ScanResult.INFECTED_PUA, ScanResult.ScanDetail.NORMAL);
            }
            else if ((entry.version >= 0 && entry.version <= 9) || entry.version == 101) {
                return entry.version == 101 ?
                        new ScanResult(ScannerService.ScanResult.CLEAN, ScanResult.ScanDetail._101)
                        : new ScanResult(ScannerService.ScanResult.CLEAN, ScanResult.ScanDetail.NORMAL);
            }
        }
        return new ScanResult(ScannerService.ScanResult.UNKNOWN, ScanResult.ScanDetail.NORMAL);
    }

    /**
     * The version 2 downgrade changes the caller's list in place. Detail is MIND when the deciding
     * entry is enabled.
     */
    private static ScanResolver.ScanResult scanApk(final ApkFile apk, List<DoormanClient2.RequestOptions> entries, Infection infection) {
        /**
         * Version 2 entries whose permission the app does not request are downgraded to version 0
         */
        for (final DoormanClient2.RequestOptions entry : entries) {
            if (entry.version == 2) {
                if (!apk.requestsPermission(entry.serviceName)) {
                    entry.version = 0;
                }
            }
        }
        /**
         * Check sha1 first
         */
        for (final DoormanClient2.RequestOptions entry : entries) {
            // Only the first entry whose serviceName matches the APK's sha1 is judged here. If its
            // version is outside every range, for example 2 or negative, the loop breaks and the
            // permission pass runs.
            if (apk.matchesSha1(entry.serviceName)) {
                if ((entry.version >= 0 && entry.version <= 9) || entry.version == 101) {
                    return entry.version == 101 ?
                            new ScanResult(ScannerService.ScanResult.CLEAN, ScanResult.ScanDetail._101)
                            : (entry.enabled
                            ? new ScanResult(ScannerService.ScanResult.CLEAN, ScanResult.ScanDetail.MIND)
                            : new ScanResult(ScannerService.ScanResult.CLEAN, ScanResult.ScanDetail.NORMAL));
                }
                else if (entry.version >= 90 && entry.version <= 100) {
                    applyInfection(infection, entry.serviceName, entry.endpoint, true);
                    return new ScanResult(ScannerService.ScanResult.INFECTED, entry.enabled ? ScanResult.ScanDetail.MIND : ScanResult.ScanDetail.NORMAL);
                }
                else if (entry.version >= 10 && entry.version <= 89) {
                    applyInfection(infection, entry.serviceName, entry.endpoint, false);
                    return new ScanResult(ScannerService.ScanResult.INFECTED_PUA, entry.enabled ? ScanResult.ScanDetail.MIND : ScanResult.ScanDetail.NORMAL);
                }
                break;
            }
        }
        // Only entries whose serviceName is a requested permission count. clean stays true only if
        // each of them passes matchesPermissions, and matching records that at least one exists.
        boolean clean = true;
        boolean matching = false;
        for (final DoormanClient2.RequestOptions entry : entries) {
            if (!apk.requestsPermission(entry.serviceName))
                continue;
            matching = true;
            if (!matchesPermissions(entry.version, apk.getPermissions(), entry.token)) {
                clean = false;
                break;
            }
        }
        // A clean verdict needs at least one permission entry, with all of them passing. Otherwise
        // any 90 to 100 entry gives INFECTED, and failing that, any negative version gives
        // UNKNOWN_PARTIAL.
        if (clean && matching) {
            return new ScanResult(ScannerService.ScanResult.CLEAN, ScanResult.ScanDetail.NORMAL);
        }
        else {
            for (final DoormanClient2.RequestOptions entry : entries) {
                if (entry.version >= 90 && entry.version <= 100) {
                    applyInfection(infection, entry.serviceName, entry.endpoint, true);
                    return new ScanResult(ScannerService.ScanResult.INFECTED, entry.enabled ? ScanResult.ScanDetail.MIND : ScanResult.ScanDetail.NORMAL);
                }
            }
            for (final DoormanClient2.RequestOptions entry : entries) {
                if (entry.version < 0) {
                    return new ScanResult(ScannerService.ScanResult.UNKNOWN_PARTIAL, entry.enabled ? ScanResult.ScanDetail.MIND : ScanResult.ScanDetail.NORMAL);
                }
            }
        }
        // This is reached only from the failing branch, so a virus entry outranks a negative one,
        // which outranks a PUA entry. With no sha1 match and no passing permission entry, versions
        // [50, -3] give UNKNOWN_PARTIAL, not PUA.
        for (final DoormanClient2.RequestOptions entry : entries) {
            if (entry.version >= 10 && entry.version <= 89) {
                applyInfection(infection, entry.serviceName, entry.endpoint, false);
                return new ScanResult(ScannerService.ScanResult.INFECTED_PUA, entry.enabled ? ScanResult.ScanDetail.MIND : ScanResult.ScanDetail.NORMAL);
            }
        }
        return new ScanResult(ScannerService.ScanResult.UNKNOWN, ScanResult.ScanDetail.NORMAL);
    }

    /**
     * Only version 2 can pass. An empty token, or a null or empty permission set, passes outright.
     * Otherwise the token is parsed as a JSON array, and each non-empty lowercased element is used
     * as a full-match regular expression against every normalized permission; any match fails. For
     * example, token ["send_sms"] against android.permission.SEND_SMS normalizes to send_sms,
     * matches, and returns false. Malformed JSON also fails.
     */
    private static boolean matchesPermissions(final int version, final Set<String> permissions, final String json) {
        if (version != 2)
            return false;
        else if (TextUtils.isEmpty(json))
            return true;
        else if (permissions == null)
            return true;
        else if (permissions.isEmpty())
            return true;
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); ++i) {
                final String value = array.get(i).toString().toLowerCase(Locale.getDefault());
                if (TextUtils.isEmpty(value)) continue;
                for (final String suspect : permissions) {
                    if (normalizePermission(suspect).matches(value))
                        return false;
                }
            }
            return true;
        }
        catch (JSONException ex) {
        }
        return false;
    }

    private static String normalizePermission(final String permission) {
        String normalized = permission.toLowerCase(Locale.getDefault());
        try {
            // The value 19 is the length of "android.permission.", so the lowercased prefix is
            // stripped.
            if (normalized.startsWith("android.permission."))
                normalized = normalized.substring(19);
        }
        catch (IndexOutOfBoundsException ex) {
        }
        return normalized;
    }

    /**
     * Trims the name and replaces a [sha1] tag, in any letter case, with the first 10 characters
     * of sha1. For example, "Foo.[SHA1]" with a sha1 beginning 0123456789 becomes
     * "Foo.0123456789". sha1 needs at least 10 characters or substring throws. The type is 1 for a
     * virus and 2 otherwise.
     */
    public static void applyInfection(final Infection infection, String sha1, String name, boolean virus) {
        name = name != null ? name.trim() : null;
        if (name != null && !"".equals(name)) {
            name = name.replaceAll("\\[[sS][hH][aA]1\\]", sha1.substring(0, 10));
            // Any bracketed text left after the replacement, such as "[sha256]", discards the
            // name, so the default name is used instead.
            if (name.matches(".*\\[.*\\].*")) {
                /**
                 * Do not leave the placeholder remaining as-is
                 */
                name = null;
            }
        }
        /**
         * Set a default detection name
         */
        if (name == null || "".equals(name)) {
            name = virus ? "Trojan:Android/Generic.[sha1]!Online" : "Application:Android/Generic.[sha1]!Online";
            name = name.replaceAll("\\[[sS][hH][aA]1\\]", sha1.substring(0, 10));
        }
        final int infectionType = virus ? 1 : 2;
        infection.name = name;
        infection.type = infectionType;
    }

    /**
     * Signifies a scan result.
     */
    public static final class ScanResult {
        /**
         * Scan result
         */
        public final ScannerService.ScanResult result;
        /**
         * Result details
         */
        public final ScanDetail detail;

        public ScanResult(final ScannerService.ScanResult result, final ScanDetail detail) {
            this.result = result;
            this.detail = detail;
        }

        public static enum ScanDetail {
            NORMAL(1),
            _101(2),
            MIND(3)
            ;
            public final int code;

            ScanDetail(final int code) {
                this.code = code;
            }
        }
    }
}
