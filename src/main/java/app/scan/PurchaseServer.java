/*
 * Base for clients of a JSON-over-HTTP purchase backend: subclasses build request bodies and call
 * requestWithRetry, which calls doRequest up to ten times. doRequest sends the JSON to
 * baseUrl/apiPath/action, reads the whole body, and turns every failure into an IabException
 * carrying a numeric code. create picks the subclass from versionMode.
 */
package app.scan;

import android.annotation.SuppressLint;

import com.telteno.billing.v3.IabException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import junit.framework.Assert;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PurchaseServer {

	private String baseUrl;
	private String apiPath;
	protected String provider;
	protected String storeName;
	protected Map<String, Map<String, String>> responseCache = null;
	boolean enabled = true;

	protected PurchaseServer(String baseUrl, String apiPath, String aProvider, String storeName) {
		this.baseUrl = baseUrl;
		this.apiPath = apiPath;
		this.provider = aProvider;
		this.storeName = storeName;

	}

	/**
	 * versionMode 1 gives FsmsPurchaseServer, which ignores ADesc, provider and store name; 2
	 * gives ProductInfoRequest with all of them; any other value throws.
	 */
	public static PurchaseServer create(String baseUrl, int versionMode, String ADesc, String aProvider, String storeName) {
		switch(versionMode) {
		case 1:
			return new FsmsPurchaseServer(baseUrl);
		case 2:
			return new ProductInfoRequest(baseUrl, ADesc, aProvider, storeName);
		default:
			throw new RuntimeException("Purchase server type is not known: " + versionMode);
		}
	}

	protected abstract List<String> getProductIds() throws IabException;
	protected abstract boolean verifyPurchase(String signedData, String signature, String license);

	/**
	 * The apiPath parameter is really the action and hides the field; the field still forms the
	 * URL's second segment.
	 */
	protected final JSONObject requestWithRetry(String apiPath, JSONObject jSONObject, String uuid) throws IabException {
		// A failure that stays at -2005 gives ten attempts with nine 5-second sleeps, about 45
		// seconds of waiting plus each attempt's own timeouts, and then the last exception is
		// rethrown.
		for (int retry = 0; retry < 10; retry++) {
			try {
				return doRequest(apiPath, jSONObject, uuid);
			} catch (IabException e) {
				// Only connection failures (-2005) are retried
				if (e.result.responseCode != -2005)
					throw e;
				else if (retry == 9)
					throw e;
			}
			try {
				// An interrupt during the pause is swallowed and the next attempt starts.
				Thread.sleep(5000);
			} catch (InterruptedException ie) {
			}
		}
		// Unreachable, because the last iteration always returns or throws.
		throw new RuntimeException("App error: Out of loop but should not happen");
	}

	@SuppressLint({ "TrulyRandom", "DefaultLocale" })
	private JSONObject doRequest(String action, JSONObject request, String uuid) throws IabException {

		HttpURLConnection httpConnection = null;
		InputStream inputStream = null;
		OutputStream outputStream = null;

		try {
			// A uuid may only be sent with the "product" action
			final boolean allowInsecure = uuid != null && !action.equals("product");
			Assert.assertFalse(allowInsecure);
			final String uuidParam = uuid == null ? "" : "?uuid="+uuid;
			final URL url = new URL(String.format("%s/%s/%s/%s", baseUrl, apiPath, action, uuidParam));
			httpConnection = (HttpURLConnection) url.openConnection();
			final boolean tls = url.getProtocol().toLowerCase().equals("https");
			// HttpURLConnection sends a POST once doOutput is set, so requests with a body are
			// POSTs and those without are GETs.
			if (request != null)
				httpConnection.setDoOutput(true);
			httpConnection.setRequestProperty("Content-Type", "application/json");
			// A connect or read timeout is an IOException, which becomes -2005 and is therefore
			// retried.
			httpConnection.setConnectTimeout(60000);
			httpConnection.setReadTimeout(60000);

			if (request != null) {
				outputStream = httpConnection.getOutputStream();
				outputStream.write(request.toString().getBytes("UTF-8"));
			}

			int responseCode = httpConnection.getResponseCode();
			// -1 means no valid HTTP status was read; it is coded as a connection failure so
			// requestWithRetry tries again.
			if (responseCode == -1)
				throw new IabException(
						-2005,
						"no valid response code, connection break or froyo keepalive bug");
			// Non-200 responses still have their body read, so it can become the exception
			// message.
			if (responseCode == HttpURLConnection.HTTP_OK)
				inputStream = httpConnection.getInputStream();
			else
				inputStream = httpConnection.getErrorStream();

			StringBuilder sb = new StringBuilder();
			BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
			String line;
			// Lines are joined without separators, and reading stops at end of stream or once the
			// reader reports no buffered data ready.
			do {
				line = br.readLine();
				if (line == null)
					break;
				sb.append(line);
			} while (br.ready());

			String responseString = sb.toString();
			// A non-200 status raises -2001, which is never retried.
			if (responseCode != HttpURLConnection.HTTP_OK)
				throw new IabException(-2001, responseString);

			return new JSONObject(responseString);
		} catch (MalformedURLException e) {
			throw new IabException(-2006, e.toString());
		} catch (JSONException e) {
			throw new IabException(-2002, e.toString());
		} catch (IOException e) {
			throw new IabException(-2005, e.toString());
		} finally {
			// Cleanup runs on every path; close failures are only printed, so they never replace
			// the result or the exception.
			if (outputStream != null)
				try {
					outputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			if (inputStream != null)
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			if (httpConnection != null)
				httpConnection.disconnect();
		}
	} 

}
