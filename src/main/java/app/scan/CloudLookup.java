/*
 * Gathers lookup counts, request sizes and timings for one file, and builds JSON arrays of APK
 * facts. Each static builder returns an empty array, never null, when the APK gives nothing.
 * putField leaves out null values and swallows JSON errors, so building a report never fails part
 * way.
 */
package app.scan;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The lookups one file caused at the karma service (their count, request sizes and times, for the
 * telemetry), and the APK facts the metadata scan sends (certificates, permissions, resources).
 */
public final class CloudLookup {
    /**
     * The constructor counts the first lookup, and callers add to this for each later lookup.
     */
    public long lookupCount;
    /**
     * Starts empty: the constructor records a time but no size.
     */
    public final List<Long> lookupSizes = new ArrayList<>();
    public final List<Long> lookupTimes = new ArrayList<>();

    /** The record of a first lookup that took the given time in milliseconds. */
    public CloudLookup(long elapsed) {
        lookupCount = 1;
        lookupTimes.add(elapsed);
    }

    /** Puts a string field, leaving out a null value. */
    public static void putField(JSONObject json, String name, String value) {
        if (value == null) {
            return;
        }
        try {
            // Any JSONException is ignored, so a failed put leaves the field out instead of
            // failing the whole object.
            json.put(name, value);
        } catch (JSONException ignore) {
        }
    }

    /** The signer certificates: each an object with its SHA-1 "digest" and its "base64" form. */
    public static JSONArray certificates(ApkFile apk) {
        JSONArray array = new JSONArray();
        // A null set of certificates gives an empty array.
        java.util.Set<ApkFile.CertInfo> certs = apk.loadCertificates();
        if (certs != null) {
            for (ApkFile.CertInfo cert : certs) {
                JSONObject entry = new JSONObject();
                putField(entry, "digest", cert.digest);
                putField(entry, "base64", cert.base64);
                array.put(entry);
            }
        }
        return array;
    }

    /** The permissions the APK requests. */
    public static JSONArray permissions(ApkFile apk) {
        JSONArray array = new JSONArray();
        java.util.Set<String> permissions = apk.getPermissions();
        if (permissions != null) {
            for (String permission : permissions) {
                array.put(permission);
            }
        }
        return array;
    }

    /**
     * The ssdeep fuzzy hash of the APK's resources.arsc ("resources_arsc_ssdeep_hash"); an APK
     * without the entry, or that cannot be read, gives an empty array.
     */
    public static JSONArray resourcesHash(ApkFile apk) {
        JSONArray array = new JSONArray();
        // Try-with-resources closes the zip on every path, including the early return.
        try (ZipFile zip = new ZipFile(apk.getAbsolutePath())) {
            ZipEntry entry = zip.getEntry("resources.arsc");
            if (entry == null) {
                return array;
            }
            // A null hash adds nothing, and an IOException while opening or reading gives whatever
            // was added so far, which is nothing.
            String hash = ArscHasher.hash(zip, entry);
            if (hash != null) {
                array.put(hash);
            }
        } catch (IOException ignore) {
        }
        return array;
    }
}
