package app.scan;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.telteno.ufo.Infection;
import com.telteno.ufo.doorman.UltralightAuthNetworkException;
import com.telteno.ufo.doorman.UltralightAuthenticationException;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Our communication tool to the "ultralight" HTTP scanning protocol.
 * This class's method will issue an HTTP request to the back end, and wait
 * for a verdict on whether or not this particular file is malware.
 */
public final class UltralightScanner2 {

  /* How many server errors a single file may cause before we
   stop talking to the server about it. */
  private static final int FINAL_SERVER_ERROR_COUNT = 10;

  /* Retry policy currently being waited on */
  public RetryBackoff retry = null;

  /* A flag to indicate that a user has asked us to stop working,
   and that we should finish up as quickly as possible */
  public boolean cancelled = false;

  /* Provides the scan URLs and authentication for the Ultralight back-end. */
  public final AuthSession session;

  /* HTTP request implementation for our scan tool */
  public final HttpRequest request;

  /* Reason why the last scan attempt failed. */
  private ScanError lastError = ScanError.NO_ERROR;

  /* Queue the scanner waits on between uploads; cancelAll sets its flag and wakes it. */
  public final UploadQueue queue = new UploadQueue();

  /* Upload in progress, or null when none is. */
  public Uploader uploader = null;

  /* Running total of bytes sent by previous scan requests. */
  public long uploadedBytes;

  private final CacheDatabase scanStore;

  /**
   * Sets up the HTTP request used for talking to the scanning service.
   *
   * @param httpRequest the HTTP request implementation to use
   * @param session     the authentication session
   */
  private UltralightScanner2(HttpRequest httpRequest, final AuthSession session) {
    final Context context = ScannerService.getContext();
    this.request = httpRequest;
    // The attempt counter starts at zero for every new scanner.
    this.request.attempt = 0;
    final String userAgent = UserAgentProvider.build(context);
    // The user agent is sent as a header, so it must pass the same character check as other header
    // values.
    if (userAgent != null && !HttpRequest.hasAllowedChars(userAgent, 31, 256, "\u007f")) {
      throw new IllegalArgumentException("Header value can only contain 8-bit characters.");
    }
    this.request.userAgent = userAgent;

    // Compression is switched on by a setting.
    if (Settings2.getInstance().isEnabled("ULSETT_z21")) {
      this.request.compress = true;
    }

    this.request.verifyTls = true;
    this.session = session;
    // The store is shared, so each use opens the database first.
    scanStore = CacheDatabase.getInstance(context);
    uploadedBytes = 0;
  }

  /**
   * Set parameters for a new Http request machine.
   */
  public UltralightScanner2(final AuthSession session) {
    this(new HttpRequest(), session);
  }

  /**
   * An enumeration of reasons why a scan attempt may yet fail.
   */
  enum ScanError {
    /**
     * MIND_OVERHEATED marks a file that has hit the server error limit. scan() reports it as
     * UNKNOWN.
     */
    NO_ERROR, AUTH_ERROR, AUTH_NETWORK_ERROR, MIND_OVERHEATED,
    SERVER_ERROR, NO_NETWORK
  }

  /**
   * Query the Ultralight back-end about whether or not an APK is malware.
   */
  public final ScannerService.ScanResult scan(final FileEntry target, final Infection inf,
                                                      final RetryBackoff retryPolicy,
                                                      final boolean forceTakeoff, final ScanResult result,
                                                      final long idleScanRemaining) {
    ScannerService.ScanResult status = ScannerService.ScanResult.UNKNOWN;
    scanStore.openDatabase();
    // The status kind is set before the attempt, so it is present even when the scan fails.
    result.statusKind = ScanResolver.ScanResult.ScanDetail.MIND;
    if (attemptScan(target, retryPolicy, forceTakeoff, result, idleScanRemaining)) {
      // trouble or not, we have a verdict
      final int code = scanResultCode();
      // A 200 counts as a detection only when the result header says infected or grayware. Any
      // other 200 leaves the status UNKNOWN.
      if (request.statusCode == 200 && code != 0) {
        // report the infection, with surrounding quotes removed from its name
        final String infectionName = request.headers.get("X-TelteNo-Infection-Name");
        // Surrounding quotes are stripped only when both ends are quotes and the name is at least
        // two characters long. For example, "\"Trojan.X\"" becomes Trojan.X, and "\"\"" becomes
        // empty.
        ScanResolver.applyInfection(inf, target.getSha1(),
            infectionName != null && infectionName.length() > 1 && infectionName.charAt(0) == '"'
                && infectionName.charAt(infectionName.length() - 1) == '"'
                ? infectionName.substring(1, infectionName.length() - 1) : infectionName,
            code == 1);
        status = ScannerService.ScanResult.INFECTED;
        if (code == 1) {
          result.resultCode = ScanResult.ResultCode.SCANBOX_DETECTION;
          result.verdict = ScanResult.Verdict.MALWARE;
        } else {
          status = ScannerService.ScanResult.INFECTED_PUA;
          result.resultCode = ScanResult.ResultCode.SCANBOX_DETECTION;
          result.verdict = ScanResult.Verdict.PUA;
        }
      } else if (request.statusCode == 204) {
        status = ScannerService.ScanResult.CLEAN;
        result.verdict = ScanResult.Verdict.CLEAN;
        result.resultCode = ScanResult.ResultCode.SCANBOX_CLEAN;
      } else if (request.statusCode == 413) {
        result.resultCode = ScanResult.ResultCode.SCANBOX_TOO_LARGE;
      } else if (request.statusCode == 429) {
        /*
         * Request not processed due to idle_scan_progress being exceeded
         */
        status = ScannerService.ScanResult.IDLE_SCAN_SIZE_LIMIT_EXCEEDED;
        result.resultCode = ScanResult.ResultCode.SCANBOX_IDLE_SIZE_EXCEEDED;
      } else if (request.statusCode == 399) {
        status = ScannerService.ScanResult.USE_SKELETON;
      }
      final String expires = request.headers.get("Expires");
      // The reply is cached for as long as its Expires header allows. A past or missing expiry
      // gives no positive interval, and nothing is stored.
      final long interval = DateUtils.secondsUntil(new Date(), expires);
      if (interval > 0) {
        ScanCacheEntry entry = ScanCacheEntry
            .create(target.getSha1(), (int) interval, status, (inf.name));
        // The database is opened again before writing, because the scan attempt may have taken a
        // long time.
        scanStore.openDatabase();
        scanStore.put(entry);
      }
    } else if (cancelled) {
      status = ScannerService.ScanResult.CANCELLED;
    } else {
      // there was an error of some kind
      switch (lastError) {
        case AUTH_NETWORK_ERROR:
          status = ScannerService.ScanResult.AUTHENTICATION_ERROR;
          break;
        case AUTH_ERROR:
          status = ScannerService.ScanResult.EXPIRED;
          break;
        case MIND_OVERHEATED:
          status = ScannerService.ScanResult.UNKNOWN;
          break;
        case NO_NETWORK:
          status = ScannerService.ScanResult.ERROR_NO_NETWORK;
          break;
        default:
          status = ScannerService.ScanResult.ERROR;
      }
    }
    final String label = "sb: " + status.code
        + " (" + target.getSha1() + ")";
    Logger.debug("Ultralight", label);
    return status;
  }

  /**
   * Delegate utility to premise a scan call for a particular target object.
   *
   * @param target
   * @return whether or not a scan operation has been successfully carried out
   */
  private boolean attemptScan(final FileEntry target, final RetryBackoff policy, final boolean isManual,
                              final ScanResult scanResult, final long idleScanRemaining) {
    URI address;
    String auth;
    // Clearing this at the start means CANCELLED is reported only for a cancellation during this
    // scan.
    cancelled = false;
    try {
      boolean again = true;
      final NetworkMonitor network = NetworkMonitor.getInstance();
      while (again) {
        lastError = ScanError.NO_ERROR;
        // The URI is rebuilt on every pass, so a retry uses the current authentication, for
        // example after a 401 has invalidated the session.
        address = buildScanUri(isManual, idleScanRemaining);

        final String sha1 = target.getSha1();
        scanStore.openDatabase();
        // Give up on files that have already caused too many server errors.
        if (!TextUtils.isEmpty(sha1) && scanStore.getHitCount(sha1) >= FINAL_SERVER_ERROR_COUNT) {
          lastError = ScanError.MIND_OVERHEATED;
          return false;
        }

        if (Settings2.getInstance().getLong("ULSETT_z29") == 1) {
          auth = "gen";
        } else {
          auth = "fso";
        }

        String encoded = encodedReport(target);
        HttpRequest.RequestOutcome outcome;

        if (network.isOnline(ScannerService.getContext())) {
          request.path = session.getUrl("scan", auth);

          if (encoded != null) {
            // The header name is a constant, so these checks always pass. They apply the same
            // rules that extra headers must follow.
            if (TextUtils.isEmpty("X-Object-Meta") || TextUtils.isEmpty(encoded)
                || !"X-Object-Meta".startsWith("X-")) {
              throw new IllegalArgumentException("Extra request header needs to start with X-");
            }
            if (!HttpRequest.hasAllowedChars("X-Object-Meta", 32, 127, "()<>@,;:\\\"/[]?={}")) {
              throw new IllegalArgumentException("Header key can only contain ASCII characters.");
            }
            // URL-encoding in encodedReport keeps the JSON within the allowed characters. A null
            // report means the header is not added at all.
            if (!HttpRequest.hasAllowedChars(encoded, 31, 256, "\u007f")) {
              throw new IllegalArgumentException("Header value can only contain 8-bit characters.");
            }
            request.extraHeaders.put("X-Object-Meta", encoded);
          }

          // Add the bytes of the previous request unless it is being resumed
          if (!request.resumed) {
            uploadedBytes += request.bytesSent;
          } else {
            uploadedBytes = 0L;
          }

          outcome = request.upload(address, new File(target.getAbsolutePath()));

          RequestStats.Outcome resultStatus = RequestStats.Outcome.ERROR;
          if (outcome == HttpRequest.RequestOutcome.OK) {
            resultStatus = RequestStats.Outcome.SUCCESS;
          } else if (outcome == HttpRequest.RequestOutcome.READ_TIMEOUT) {
            resultStatus = RequestStats.Outcome.TIMEOUT;
          }

          long requestSizeBytes = request.bytesSent;
          long replySizeByes = request.receivedBytes;
          long elapsedMs = request.elapsed;
          // The codes are copied and then cleared, so the next attempt does not report the same
          // HTTP codes twice.
          List<Integer> codes = new ArrayList<>();
          codes.addAll(request.pendingCodes);
          request.pendingCodes.clear();
          boolean flagged = target.isFlagged();
          // The first attempt creates the stats. Later attempts add to them, so the stats cover
          // every retry of this file.
          if (null == scanResult.orspStats) {
            // Initial entry
            scanResult.orspStats = new FailureRequestStats(
                resultStatus,
                requestSizeBytes,
                replySizeByes,
                elapsedMs,
                outcome, codes, flagged);
          } else {
            // Calculate cumulative stats fields
            FailureRequestStats orspStats = scanResult.orspStats;
            orspStats.accumulate(resultStatus, requestSizeBytes, replySizeByes, new ArrayList<>(Arrays.asList(Long.valueOf(elapsedMs))));
            orspStats.failureReasons.add(outcome);
            orspStats.httpCodes.addAll(codes);
            // Update HTTP success counter
            if (flagged && resultStatus == RequestStats.Outcome.SUCCESS) {
              orspStats.successCount++;
            }
          }
        } else {
          // Without a network no request is made. The policy gets a 100 delay so the retry waits
          // before checking connectivity again.
          outcome = HttpRequest.RequestOutcome.CANT_CONNECT;
          lastError = ScanError.NO_NETWORK;
          if (null != policy) {
            policy.recordDelay(100);
          }
        }

        final String label = "sbq: " + outcome.label +
            " (" + target.getSha1() + ")";
        Logger.debug("Ultralight", label);

        final int code = request.statusCode;

        // A verdict is any OK outcome whose status is not 401, 408 or 5xx. So 200, 204, 413, 429
        // and 399 all return true and are interpreted by scan().
        if (outcome == HttpRequest.RequestOutcome.OK &&
            !(code == 408 || (code >= 500 && code < 600)) && code != 401) {
          // success
          return true;

        } else if (outcome == HttpRequest.RequestOutcome.CANCELLED) {
          // cancelled explicitly
          return false;

        } else if (outcome == HttpRequest.RequestOutcome.NO_CONTENT && code == -1) {
          // no status code was received
          return false;

        }
        /*
         * Timeouts and malformed server replies are treated as server errors.
         */
        else if (outcome == HttpRequest.RequestOutcome.READ_TIMEOUT ||
            outcome == HttpRequest.RequestOutcome.UNEXPECTED_100 ||
            outcome == HttpRequest.RequestOutcome.UNEXPECTED_CLOSE ||
            outcome == HttpRequest.RequestOutcome.MALFORMED_REPLY ||
            code == 408 || (code >= 500 && code < 600)) {
          // Server-side failures count against this file's SHA1. Once ten have been recorded, the
          // check near the top of the loop gives up before uploading again.
          scanStore.openDatabase();
          /*
           * Count the server error against this file.
           */
          scanStore.recordHit(target.getSha1());
          lastError = ScanError.SERVER_ERROR;
        }

        // A 401 is never a verdict. The session is dropped so the next pass authenticates again.
        if (code == 401) {
          // drop the current authentication
          session.invalidate();
        }

        // check retry policy
        again = false;

        // A retry happens only while the policy still has attempts left or a delay pending. The
        // loop runs again only when awaitNext returns true.
        if (null != policy && (policy.remaining > 0 || policy.pendingDelay > 0)) {
          retry = policy;
          try {
            // Honor the retry-after reply header, capped at 60 seconds
            final String retryAfterHeader = request.headers.get("retry-after");
            // A missing or non-numeric retry-after header makes parseLong throw
            // NumberFormatException, which leaves the delay the policy already had.
            long retryAfter = Long.parseLong(retryAfterHeader);
            // The server's value is in seconds and is capped at one minute. For example, "120"
            // becomes 60000 ms and "5" becomes 5000 ms.
            if (retryAfter > 60L) {
              retry.pendingDelay = 60 * 1000L;
            } else {
              retry.pendingDelay = retryAfter * 1000L;
            }

          } catch (NumberFormatException e1) {
            // do nothing
          }

          again = retry.awaitNext();
          // The retry field refers to the policy only while awaitNext is waiting on it.
          retry = null; // for cancellation
        }
      }
    } catch (final UltralightAuthenticationException e) {
      lastError = ScanError.AUTH_ERROR;
    } catch (final UltralightAuthNetworkException e) {
      // interpreted as a failed scan
      lastError = ScanError.AUTH_NETWORK_ERROR;
    }
    return false;
  }

  /**
   * Generate certificates JSON
   *
   * @param apkTarget APK file
   * @return JSON array containing the SHA1 and data of each certificate
   */
  private static JSONArray certificatesJson(ApkFile apkTarget) {
    // Each certificate becomes one object, and a field is omitted when its value is null. No
    // certificates gives an empty array.
    JSONArray array = new JSONArray();

    Set<ApkFile.CertInfo> certs = apkTarget.loadCertificates();
    if (null != certs) {
      for (ApkFile.CertInfo cert : certs) {
        JSONObject jsonCertData = new JSONObject();
        String cert_sha1 = cert.digest;
        if (cert_sha1 != null) {
          try {
            jsonCertData.put("sha1", cert_sha1);
          } catch (JSONException e) {
          }
        }
        String cert_bytes = cert.base64.toString();
        if (cert_bytes != null) {
          try {
            jsonCertData.put("certificate", cert_bytes);
          } catch (JSONException e) {
          }
        }
        array.put(jsonCertData);
      }
    }
    return array;
  }

  /**
   * Generate requested permissions JSON
   *
   * @param apkTarget APK file
   * @return JSON array containing APK permissions list
   */
  private static JSONArray permissionsJson(ApkFile apkTarget) {
    JSONArray array = new JSONArray();

    Set<String> permissions = apkTarget.getPermissions();
    if (null != permissions) {
      for (String permission : permissions) {
        array.put(permission);
      }
    }
    return array;
  }

  /**
   * Collects device specific information for URI encoding
   *
   * @return json object which holds information to be attached to the request,
   * currently includes only a network information.
   */
  private static JSONObject deviceInfo() {
    final JSONObject jsonDeviceInfo = new JSONObject();

    final NetworkMonitor network = NetworkMonitor.getInstance();
    final Context context = ScannerService.getContext();
    // The state is refreshed first so the network type reflects the current connection.
    network.refreshState(context);

    String networkType;
    if (network.state == NetworkMonitor.ConnectionState.WIFI_AVAILABLE) {
      networkType = "Wifi";
    } else {
      networkType = NetworkTypes.describe(context);
    }

    try {
      jsonDeviceInfo.put("network_type", networkType);
    } catch (JSONException ignore) {
    }

    return jsonDeviceInfo;
  }

  /**
   * Returns an empty array when the APK has no resources.arsc or cannot be opened as a zip, so the
   * report still carries the field.
   */
  private static JSONArray resourcesArscHash(ApkFile apkTarget) {
    JSONArray jsonArray = new JSONArray();
    new ArscHasher();
    ZipFile zip = null;
    try {
      zip = new ZipFile(new File(apkTarget.getAbsolutePath()));
      ZipEntry arscEntry = zip.getEntry("resources.arsc");
      if (arscEntry != null) {
        jsonArray.put(ArscHasher.hash(zip, arscEntry));
      } else {
        apkTarget.getAbsolutePath();
      }
    } catch (ZipException ze) {
      // ignore zip exception for broken apks
    } catch (IOException e) {
      // ignore for rootfs problems
    } finally {
      if (zip != null) {
        try {
          // The zip is closed even when hashing fails. Close errors are ignored because the result
          // is already built.
          zip.close();
        } catch (IOException e2) {
        }
      }
    }
    return jsonArray;
  }

  private static String encodedReport(FileEntry target) {
    final JSONObject jsonObject = new JSONObject();

    final long size = target.getSize();
    try {
      jsonObject.put("file_size", size);
    } catch (JSONException e) {
    }
    String hashValue;
    hashValue = target.getSha1();
    if (hashValue != null) {
      try {
        jsonObject.put("sha1", hashValue);
      } catch (JSONException e) {
      }
    }
    hashValue = target.getSha256();
    if (hashValue != null) {
      try {
        jsonObject.put("sha256", hashValue);
      } catch (JSONException e) {
      }
    }

    // Information about device and network type shall be present in all information queries.
    JSONObject device = deviceInfo();
    try {
      jsonObject.put("device", device);
    } catch (JSONException ignore) {
    }

    if (target.getType() == FileEntry.ThreatType.APK) {
      ApkFile apkTarget = (ApkFile) target;
      final String appLabel = apkTarget.getAppLabel();
      if (appLabel != null) {
        try {
          jsonObject.put("application_name", appLabel);
        } catch (JSONException e) {
        }
      }
      String installer = apkTarget.getInstaller();
      if (installer != null) {
        try {
          jsonObject.put("installer", installer);
        } catch (JSONException e) {
        }
      }
      String packageName = apkTarget.getPackageName();
      if (packageName != null) {
        try {
          jsonObject.put("package_name", packageName);
        } catch (JSONException e) {
        }
      }
      String versionName = apkTarget.getVersionName();
      if (versionName != null) {
        try {
          jsonObject.put("app_version", versionName);
        } catch (JSONException e) {
        }
      }

      // Report the storage location of the APK rather than its full path
      String filePath = apkTarget.getAbsolutePath();
      // Only a coarse location is reported. Unknown paths are cut to their first eight characters,
      // so "/storage/x/app.apk" becomes "/storage".
      if (TextUtils.isEmpty(filePath)) {
        filePath = "";
      } else if (filePath.startsWith(File.separator + "system" + File.separator)) {
        filePath = "system";
      } else if (filePath.startsWith(File.separator + "data" + File.separator)) {
        filePath = "data";
      } else if (filePath.startsWith(Environment.getExternalStoragePublicDirectory(
          Environment.DIRECTORY_DOWNLOADS).getPath() + File.separator)) {
        filePath = "download";
      } else if (filePath.startsWith(Environment.getExternalStorageDirectory().getPath() + File.separator)) {
        filePath = "sdcard";
      } else if (filePath.startsWith(File.separator + "mnt" + File.separator + "asec" + File.separator) ||
          filePath.startsWith(File.separator + "mnt" + File.separator + "secure" + File.separator +
              "asec" + File.separator)) {
        filePath = "asec";
      } else if (filePath.length() > 8) {
        filePath = filePath.substring(0, 8);
      }

      // filePath is never null at this point. Every branch assigns a string.
      if (filePath != null) {
        try {
          jsonObject.put("file_path", filePath);
        } catch (JSONException e) {
        }
      }

      JSONArray certs = certificatesJson(apkTarget);
      try {
        jsonObject.put("certificates", certs);
      } catch (JSONException ignore) {
      }

      JSONArray permissions = permissionsJson(apkTarget);
      try {
        jsonObject.put("uses_permissions", permissions);
      } catch (JSONException ignore) {
      }

      // 1 if the APK is marked as tampered
      final long appTampered = apkTarget.strict ? 1 : 0;
      try {
        jsonObject.put("tampered", appTampered);
      } catch (JSONException ignore) {
      }

      // Flagged targets are cast to TaggedFile. Only those report details of the original
      // APK instead of resources.arsc hashes.
      if (target.isFlagged()) {
        // Details of the original APK
        TaggedFile skeletonApkTarget = (TaggedFile) apkTarget;

        final JSONObject original = new JSONObject();

        final long origSize = skeletonApkTarget.size;
        try {
          original.put("orig_file_size", origSize);
        } catch (JSONException ignored) {
        }
        hashValue = skeletonApkTarget.packageName2;
        if (hashValue != null) {
          try {
            original.put("orig_sha1", hashValue);
          } catch (JSONException ignored) {
          }
        }

        hashValue = skeletonApkTarget.tag;
        if (hashValue != null) {
          try {
            original.put("orig_sha256", hashValue);
          } catch (JSONException ignored) {
          }
        }
        try {
          jsonObject.put("skeleton_apk", original);
        } catch (JSONException ignore) {
        }
      } else {
        // Otherwise send the resources.arsc hashes
        JSONArray ssDeepHashes = resourcesArscHash(apkTarget);

        try {
          jsonObject.put("resources_arsc_ssdeep_hash", ssDeepHashes);
        } catch (JSONException e) {
        }
      }
    }

    try {
      // The report travels in a request header, so the JSON is URL-encoded. For example, a space
      // becomes "+" and a quote becomes "%22".
      return URLEncoder.encode(jsonObject.toString(), "UTF-8");
    } catch (UnsupportedEncodingException e) {
      return null;
    }
  }

  /**
   * Utility method computes an appropriate authentication URL path,
   * depending on feature values stored with respect to the Ultralight
   * instance we are executing right now.
   *
   * @param idleScanRemaining how much idle scan quota remains for the user
   * @return the scan destination URL to which we should send requests
   * @throws UltralightAuthenticationException if the authentication failed
   * @throws UltralightAuthNetworkException    if the authentication failed because of a network problem
   */
  private URI buildScanUri(final boolean isManual, final long idleScanRemaining)
      throws UltralightAuthNetworkException, UltralightAuthenticationException {
    String sfx = "scan";
    String auth;

    // This must match the auth choice in attemptScan, so the upload path and the URI use the same
    // back-end.
    if (Settings2.getInstance().getLong("ULSETT_z29") == 1) {
      auth = "gen";

    } else {
      auth = "fso";
    }

    final String address = session.getUrl(sfx, auth);
    StringBuilder builder = new StringBuilder(address);
    session.appendAuth(builder, isManual);

    final Map<String, String> extra = session.getParams(sfx, auth);
    if (extra != null && extra.size() > 0) {
      for (Map.Entry<String, String> entry : extra.entrySet()) {
        String key = entry.getKey();
        String value = entry.getValue();
        // Extra parameters are appended as they are, without URL-encoding.
        builder.append("&").append(key).append("=").append(value);
      }
    }

    // A negative value leaves out the idle_scan_progress parameter. fetchSkeletonRecipe passes -1
    // for this reason.
    if (idleScanRemaining >= 0) {
      String idScanRm_srt = String.valueOf(idleScanRemaining);
      builder.append("&").append("idle_scan_progress").append("=").append(idScanRm_srt);
    }

    return URI.create(builder.toString());
  }

  /**
   * Convenience method for extracting the result code from the current
   * HTTP response object.  +1 for infected malware, +2 for grayware,
   * 0 for no infection.
   */
  private int scanResultCode() {
    final String code = request.headers.get("X-TelteNo-Scan-Result");
    // Any value other than infected or grayware, including a missing header, maps to 0.
    return "infected".equals(code) ? 1 :
        "grayware".equals(code) ? 2 : 0;
  }

  public final String fetchSkeletonRecipe(final Settings2 settings2) {
    String recipe = null;
    final long ttl = settings2.getLong("ULSETT_z22");
    try {
      // The stored value is an absolute expiry time in milliseconds. While it lies in the future,
      // the cached recipe is returned without a request.
      if (ttl > System.currentTimeMillis()) {
        recipe = settings2.getString("ULSETT_z23");
      } else {
        final URI address = buildScanUri(false, -1);
        final HttpRequest.RequestOutcome outcome = request.get(address);
        if (outcome == HttpRequest.RequestOutcome.OK) {
          final String ttlHeader = request.headers.get("Options-TTL");
          String recipeType = request.headers.get("Opt-body-type");
          byte[] response = request.body;
          long responseTtl = 0;

          if ("Skeleton-APK-Recipe".equals(recipeType)) {
            try {
              responseTtl = ttlHeader != null ? Long.parseLong(ttlHeader) : 0;
            } catch (NumberFormatException e) {
              // set responseTtl back to 0, if ttlheader value was not parsed correctly.
              responseTtl = 0;
            }
            try {
              recipe = response != null ? new String(response, "UTF-8") : null;
            } catch (UnsupportedEncodingException ignore) {
            }
          }
          // A recipe without a positive TTL, or a body of any other type, is neither cached nor
          // returned.
          if (responseTtl > 0 && recipe != null) {
            // The header TTL is in seconds. For example, 3600 stores now plus 3,600,000 ms.
            settings2.setLong("ULSETT_z22", System.currentTimeMillis() + responseTtl * 1000);
            settings2.setString("ULSETT_z23", recipe);
          } else {
            // only a recipe that could be stored is returned
            recipe = null;
          }
        }
      }
    } catch (UltralightAuthenticationException | UltralightAuthNetworkException ignore) {
    }
    return recipe;
  }

}
