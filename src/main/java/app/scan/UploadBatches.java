/*
 * Collects JSON metadata about detected threats into numbered batches and passes each finished
 * batch to an upload service. A caller opens a batch with beginBatch, adds one sample record per
 * detection with addSample, and closes it with finishBatch. finishBatch removes the batch from the
 * shared map and submits it if uploads are enabled in settings and the batch holds at least one
 * sample. The public batch methods are synchronized on the instance, so the map of open batches is
 * only touched under that lock. For APK targets, each record also carries package details and
 * Base64 copies of two entries read from inside the archive.
 */
package app.scan;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Base64;

import com.telteno.ufo.Infection;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class UploadBatches {
    /**
     * Open batches keyed by a caller-chosen id; each value holds a "files" array of sample
     * records.
     */
    private HashMap<Long, JSONObject> batches;
    /**
     * Absolute path of the app's private files directory, used as the base for temporary
     * extraction files.
     */
    private String filesDir;
    private Context context;

    @SuppressLint("UseSparseArrays")
    public UploadBatches(Context ctx) {
        this.context = ctx;
        this.filesDir = this.context.getFilesDir().getAbsolutePath();
        batches = new HashMap<Long, JSONObject>();
    }

    /**
     * Returns true only when a new batch was created; an id that is already open is left untouched
     * and yields false.
     */
    public synchronized final boolean beginBatch(long batchId) {
        if (!batches.containsKey(batchId)) {
            JSONObject batch = new JSONObject();
            try {
                batch.put("files", new JSONArray());
            } catch (JSONException e) {
                return false;
            }
            batches.put(batchId, batch);
            return true;
        }
        return false;
    }

    /**
     * Returns false when the batch id is not open or a JSON put fails; on success exactly one
     * sample object is appended to that batch's files array.
     */
    public synchronized final boolean addSample(long batchId, Infection infection,
            FileEntry scanTarget, ScanResult scanResult) {
        JSONObject batch = batches.get(batchId);
        if (batch == null) {
            return false;
        }
        try {
            JSONArray fileArray = batch.getJSONArray("files");
            if (fileArray == null) {
                return false;
            }

            JSONObject sample = new JSONObject();
            sample.put("type", "samplemeta-v1");
            // Samples whose status kind is MIND are labelled "Lynx"; every other kind is labelled
            // "Remote Cloud".
            sample.put("engine", scanResult.statusKind == ScanResolver.ScanResult.ScanDetail.MIND ?
                                                "Lynx" : "Remote Cloud");
            sample.put("sha1", scanTarget.getSha1());
            Settings2 settings = Settings2.getInstance();
            // The identifier is created and stored on first use, so later samples and batches
            // reuse the same uuid.
            String id = settings.getString("ULSETT_z26");
            if (TextUtils.isEmpty(id)) {
                id = UUID.randomUUID().toString();
                settings.putString("ULSETT_z26", id);
            }
            sample.put("uuid", id);
            sample.put("test_call", Settings2.getInstance().getBoolean("ULSETT_a4") ? 1 : 0);
            sample.put("client_os", DeviceInfo.getClientOs());
            sample.put("component", DeviceInfo.getComponent());
            sample.put("fs_product", DeviceInfo.getProduct(context));

            JSONArray infections = new JSONArray();
            JSONObject jsonInfection = new JSONObject();
            jsonInfection.put("name", infection.name);
            jsonInfection.put("disinfect", "none");
            jsonInfection.put("detected", true);
            infections.put(jsonInfection);
            sample.put("detections", infections);

            // Only APK targets get the extra blocks, and the casts below depend on this type
            // check.
            if (scanTarget.getType() == FileEntry.ThreatType.APK) {
                sample.put("apk", buildPackageInfo((ApkFile) scanTarget));
                ApkFile apkTarget = (ApkFile) scanTarget;
                JSONObject androidFiles = new JSONObject();
                androidFiles.put("timestamp", new File(apkTarget.getAbsolutePath()).lastModified());
                androidFiles.put("filename", apkTarget.getAbsolutePath());
                androidFiles.put("signature", readUnpackedEntry(apkTarget, "META-INF/CERT.RSA"));
                androidFiles.put("sha1", apkTarget.getSha1());
                androidFiles.put("manifest", readUnpackedEntry(apkTarget, "META-INF/MANIFEST.MF"));
                sample.put("android_files", androidFiles);
            }

            // The sample is appended only after every field is set, so a JSONException earlier
            // leaves the batch unchanged.
            fileArray.put(sample);
            return true;
        } catch (JSONException e) {
        }
        return false;
    }

    /**
     * An unknown id is ignored. Removing the batch before enqueueing means the same id can later
     * be begun again as a fresh batch.
     */
    public synchronized final void finishBatch(long batchId) {
        JSONObject batch = batches.get(batchId);
        if (batch == null) {
            return;
        }
        batches.remove(batchId);
        enqueueUpload(batch);
    }

    /**
     * Returns null when uploads are disabled, when the batch is empty, or when its files array
     * cannot be read; otherwise returns the service's future.
     */
    private Future<Integer> enqueueUpload(JSONObject batch) {
        if (!Settings2.getInstance().getBoolean("ULSETT_a6")) {
            return null;
        }
        try {
            if (batch.getJSONArray("files").length() > 0) {
                return ServiceLocator2.getInstance().submit(new SubmitRequest(batch));
            }
        } catch (JSONException e) {
        }
        return null;
    }

    /**
     * A JSONException stops filling at the failing key, so the returned object may hold only the
     * keys set before it.
     */
    private static JSONObject buildPackageInfo(ApkFile target) {
        JSONObject pkgInfo = new JSONObject();
        try {
            pkgInfo.put("mf.packagename", target.getPackageName());
            pkgInfo.put("mf.permissions", toJsonArray(target.getPermissions()));
            pkgInfo.put("cert", buildCertArray(target));
            pkgInfo.put("installer", target.getInstaller());
        } catch (JSONException e) {
            e.getMessage();
        }
        return pkgInfo;
    }

    /**
     * A null or empty set yields an empty array rather than null.
     */
    private static JSONArray toJsonArray(Set<String> set) {
        JSONArray ret = new JSONArray();
        if (set != null && !set.isEmpty()) {
            for (String s : set) {
                ret.put(s);
            }
        }
        return ret;
    }

    private static JSONArray buildCertArray(ApkFile target) {
        JSONArray ret = new JSONArray();
        Set<ApkFile.CertInfo> certs = target.loadCertificates();
        if (certs != null) {
            for (ApkFile.CertInfo cert : certs) {
                ret.put(cert.base64);
            }
        }
        return ret;
    }

    // Extracts an entry of the APK into a temporary file and returns its contents Base64-encoded.
    private String readUnpackedEntry(ApkFile target, String entryName) {
        DataInputStream fr = null;
        String ret = "";
        if (target == null || TextUtils.isEmpty(entryName)) {
            return ret;
        }
        String name = target.getAbsolutePath();
        // The temp file name uses only the last path segment, e.g. "META-INF/CERT.RSA" becomes
        // filesDir + "/tmp/unpacked_CERT.RSA".
        String[] parts = entryName.split("/");
        String encoded = parts[parts.length - 1];
        String outputName = filesDir + "/tmp/unpacked_" + encoded;
        try {
            ResultReceiver.ReceiverUtils.Companion.extractJar(name, entryName, outputName);
            File f = new File(outputName);
            fr = new DataInputStream(new FileInputStream(f));
            // The whole extracted file is read into one buffer sized by its length.
            byte[] data = new byte[(int) f.length()];
            fr.readFully(data);
            ret = Base64.encodeToString(data, Base64.NO_WRAP);
            // If any step above throws, the method falls through to return the initial empty
            // result instead of propagating the exception.
            f.delete();
        } catch (IOException e) {
        } catch (SecurityException e) {
        } catch (Exception e) {
        } finally {
            if (fr != null) {
                try {
                    fr.close();
                } catch (IOException e) {
                }
            }
        }
        return ret;
    }

    /**
     * Wraps a batch for the upload service, pairing its JSON with a fixed body name.
     */
    final class SubmitRequest implements ServiceLocator2.ResponseData {
        private final JSONObject data;

        SubmitRequest(JSONObject data) {
            this.data = data;
        }

        @Override
        public final String getBody() {
            return "android_ultralight_sample";
        }

        @Override
        public final JSONObject getJson() {
            return this.data;
        }
    }

}
