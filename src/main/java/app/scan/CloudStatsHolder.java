/*
 * Provides a fixed value from get(), which returns StoreConfig.VALUE unchanged, and nests
 * CloudCounts, a set of public counters for cloud queries that callers bump directly and then
 * serialize with toJson(). The counters have no locking, so concurrent updates need outside
 * synchronization.
 */
package app.scan;

import org.json.JSONException;
import org.json.JSONObject;

public final class CloudStatsHolder implements Bindings.InstanceFactory<Integer> {

  /**
   * Counters start at zero and are only changed by callers writing the fields, since no method
   * here modifies them.
   */
  public static final class CloudCounts {
    /**
     * A single shared CloudStatsHolder, created when CloudCounts is first initialized.
     */
    public static final CloudStatsHolder instance = new CloudStatsHolder();
    /**
     * queries, timeouts and errors become top-level keys of the JSON.
     */
    public long queries;
    public long timeouts;
    public long errors;
    /**
     * The status counters go into the nested "return_codes" object, keyed "200", "400", "401",
     * "403", "429", "5xx" and "other".
     */
    public long status200;
    public long status400;
    public long status401;
    public long status403;
    public long status429;
    public long status5xx;
    public long statusOther;
    /**
     * The exception counters go under "query_exceptions" with snake_case keys, and
     * timeoutExceptions is written as "socket_timeout_exceptions".
     */
    public long timeoutExceptions;
    public long socketExceptions;
    public long endOfFileExceptions;
    public long keyManagementExceptions;
    public long noSuchAlgorithmExceptions;
    public long certificateExceptions;
    public long nullPointerExceptions;
    public long otherExceptions;
    /** Responses received. */
    public long responseCount;
    /** Requests cancelled. */
    public long cancelCount;
    /** Bytes sent. */
    public long bytesSent;
    /** Bytes received. */
    public long bytesReceived;
    /** Requests retried. */
    public long retryCount;
    /** Connections that could not be made. */
    public long connectFailures;
    /** Bytes uploaded. */
    public long uploadBytes;
    /** Bytes downloaded. */
    public long downloadBytes;
    
    /**
     * Builds three objects: top-level counts, then return_codes and query_exceptions nested
     * inside. With queries=5 and status200=4, the result holds "queries":5 and
     * "return_codes":{"200":4,...}. The fields declared after otherExceptions are not written.
     */
    public final JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("queries", queries);
        json.put("timeouts", timeouts);
        json.put("errors", errors);
        JSONObject statusCodes = new JSONObject();
        statusCodes.put("200", status200);
        statusCodes.put("400", status400);
        statusCodes.put("401", status401);
        statusCodes.put("403", status403);
        statusCodes.put("429", status429);
        statusCodes.put("5xx", status5xx);
        statusCodes.put("other", statusOther);
        json.put("return_codes", statusCodes);
        JSONObject exceptions = new JSONObject();
        exceptions.put("socket_timeout_exceptions", timeoutExceptions);
        exceptions.put("socket_exceptions", socketExceptions);
        exceptions.put("end_of_file_exceptions", endOfFileExceptions);
        exceptions.put("key_management_exceptions", keyManagementExceptions);
        exceptions.put("no_such_algorithm_exceptions", noSuchAlgorithmExceptions);
        exceptions.put("certificate_exceptions", certificateExceptions);
        exceptions.put("nullpointer_exceptions", nullPointerExceptions);
        exceptions.put("other_exceptions", otherExceptions);
        json.put("query_exceptions", exceptions);
        return json;
    }
  }

  /**
   * Ignores every counter and returns the shared StoreConfig.VALUE.
   */
  @Override
  public final Object get() {
    return StoreConfig.VALUE;
  }
}
