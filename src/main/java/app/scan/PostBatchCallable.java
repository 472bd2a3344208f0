/*
 * Uploads queued event batches to an HTTP endpoint and reports the outcome to a Delegate that owns
 * the queue. call checks readiness and takes the first batch from nextBatch. drainBatches then
 * keeps posting while each post succeeds or is dropped, fetching the next batch after each one.
 * postBatch compresses a batch, sends it through a connection built by openConnection2, and
 * decides from the response code or exception whether the events should be retried. Each run of
 * call makes exactly one reportResult call.
 */
package app.scan;

import android.os.Build;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

final class PostBatchCallable implements Callable<Object> {
  private final URL endpoint;
  private final Delegate delegate;
  private final String userAgent;
  private final SSLSocketFactory sslSocketFactory;
  private final HashMap<String, String> headers;

  /**
   * userAgent is built once from the JVM and OS system properties, the Android release and the
   * given version string, in the form VM name/VM version (os name; Android release)
   * DataPipeline/version (Android Client SDK).
   */
  public PostBatchCallable(Delegate delegate, URL endpoint, String pipelinedd_version,
      SSLSocketFactory sslSocketFactory, HashMap<String, String> headers) {
    this.delegate = delegate;
    this.endpoint = endpoint;
    this.userAgent = System.getProperty("java.vm.name") + "/" + System.getProperty("java.vm.version")
        + " (" + System.getProperty("os.name") + "; Android " + Build.VERSION.RELEASE + ") "
        + "DataPipeline/" + pipelinedd_version + " (Android Client SDK)";
    this.sslSocketFactory = sslSocketFactory;
    this.headers = headers;
  }

  /**
   * Always returns null, so the outcome reaches the caller only through delegate.reportResult. A
   * missing or empty first batch reports NO_EVENTS without opening a connection.
   */
  @Override public final Object call() {
    if (!delegate.isReady()) {
      delegate.reportResult(Delegate.Result.ERROR);
    } else {
      PendingRequest batch = delegate.nextBatch();
      if (batch == null || batch.events.size() == 0) {
        delegate.reportResult(Delegate.Result.NO_EVENTS);
      } else {
        boolean err = drainBatches(batch);
        delegate.reportResult(err ? Delegate.Result.ERROR : Delegate.Result.SUCCESS);
      }
    }

    return null;
  }

  // posts batches until there are none left or one has to be retried later
  private synchronized boolean drainBatches(PendingRequest batch) {
    // synchronized serializes drains on the same instance. The loop ends on the first retryable
    // failure, or when nextBatch returns null or an empty batch. For example, batches A (posted),
    // B (404, dropped) and C (503) requeue A and B, then stop with err true.
    boolean err = false;
    while (!err && batch != null && batch.events.size() > 0) {
      err = postBatch(batch);
      if (!err) {
        delegate.requeueBatch(batch);
        batch = delegate.nextBatch();
      }
    }
    return err;
  }

  // posts one batch; returns true when its events should be retried later
  private boolean postBatch(PendingRequest batch) {
    // Starts as true so that a connection that could not be opened counts as retryable.
    boolean err = true;
    byte[] bytes = batch.compress();

    Logger.debug("Upstream.PostBatchCallable", String.format(Locale.US, "Creating request with %d events (%d characters, %d bytes)", batch.events.size(), batch.charCount, bytes.length));
    // Content-Length is taken from the compressed byte count, not from charCount.
    HttpURLConnection conn = openConnection2(bytes.length);

    if (conn != null) {
      try {
        // The body is written and closed before getResponseCode, which waits for the server's
        // reply.
        OutputStream wr = new DataOutputStream(conn.getOutputStream());
        wr.write(bytes);
        wr.flush();
        wr.close();

        int responseCode = conn.getResponseCode();

        // it's a bad response
        if (responseCode >= 300) {
          // Only these codes mark the batch for retry; any other status of 300 or more, such as
          // 404, drops it. Redirects are not followed, so 3xx responses also arrive here and are
          // dropped.
          err = (responseCode == 401 || responseCode == 403 || responseCode == 408 ||
              responseCode == 500 || responseCode == 503 || responseCode == 504);
          StringBuilder builder = new StringBuilder();
          // If there is an error body, it is read line by line and joined without newlines, and it
          // is used only in the log message.
          InputStream errorStream = conn.getErrorStream();
          if (errorStream != null) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(errorStream, "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
              builder.append(line);
            }
            reader.close();
          }

          // unauthorized or forbidden
          if (responseCode == 401 || responseCode == 403) {
            // On 401 or 403 the delegate is told and Credentials.clear is called, and the batch is
            // still marked for retry.
            delegate.onUnauthorized();
            Credentials.clear();
          }
          Logger.debug("Upstream.PostBatchCallable", String.format(Locale.US, "Failed to send %d events (%d characters, %d bytes)", batch.events.size(), batch.charCount, bytes.length));
          Logger.error("Upstream.PostBatchCallable", "Upstream error (" + responseCode + "): " + builder.toString() +
              (err ? " [retrying later]" : " [dropping events]"));
        } else {
          err = false;
          Logger.debug("Upstream.PostBatchCallable", String.format(Locale.US, "Successfully sent %d events (%d characters, %d bytes)", batch.events.size(), batch.charCount, bytes.length));
        }
      } catch (ProtocolException e) {
        // ProtocolException is a subclass of IOException, so it must be caught first. It drops the
        // batch, while other I/O failures, such as timeouts, mark it for retry.
        Logger.error("Upstream.PostBatchCallable", "Upstream error: " + e.toString() + " [dropping events]");
        err = false;
      } catch (IOException e) {
        Logger.error("Upstream.PostBatchCallable", "Upstream error: " + e.toString() + " [retrying later]");
        err = true;
      } finally {
        // disconnect runs on every path once a connection exists.
        conn.disconnect();
      }
    }

    return err;
  }

  private HttpURLConnection openConnection2(int contentLength) {
    // setup the connection string
    HttpURLConnection conn = null;
    try {
      String endpointString = endpoint.toString();
      // A fresh URL is built from the endpoint's string for each request. Any IOException is
      // logged, and the connection created so far is returned, or null if opening failed.
      conn = (HttpURLConnection) new URL(endpointString).openConnection();

      conn.setDoOutput(true);
      conn.setDoInput(true);
      conn.setInstanceFollowRedirects(false);
      conn.setUseCaches(false);
      conn.setRequestMethod("POST");
      conn.setRequestProperty("Accept", "application/json");
      conn.setRequestProperty("Content-Type", "application/json");
      conn.setRequestProperty("Content-Encoding", "gzip");
      conn.setRequestProperty("Charset", "utf-8");
      conn.setRequestProperty("Content-Length", Integer.toString(contentLength));
      conn.setRequestProperty("User-Agent", userAgent);

      if (headers != null) {
        // Caller headers are applied after the defaults, so an entry with the same name replaces a
        // default such as User-Agent or Content-Type.
        for (Map.Entry<String, String> entry : headers.entrySet()) {
          conn.setRequestProperty(entry.getKey(), entry.getValue());
        }
      }

      // Connecting and reading each time out after 10 seconds.
      conn.setConnectTimeout(10000);
      conn.setReadTimeout(10000);

      // The custom socket factory is applied only to HTTPS connections.
      if (sslSocketFactory != null && conn instanceof HttpsURLConnection) {
        ((HttpsURLConnection) conn).setSSLSocketFactory(sslSocketFactory);
      }
    } catch (IOException e) {
      Logger.error("Upstream.PostBatchCallable", "Upstream connection error: " + e.toString());
    }

    return conn;
  }

  /**
   * Delegate owns the batch queue; nextBatch may return null when nothing is pending, and both
   * call and drainBatches treat that as the end.
   */
  public interface Delegate {
    PendingRequest nextBatch();
    void requeueBatch(PendingRequest events);
    void reportResult(Result result);
    void onUnauthorized();
    boolean isReady();

    enum Result {
      SUCCESS,
      ERROR,
      NO_EVENTS
    }
  }
}
