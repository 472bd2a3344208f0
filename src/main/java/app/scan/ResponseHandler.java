/*
 * Receives a response body as text and may throw JSONException.
 */
package app.scan;

import org.json.JSONException;

public interface ResponseHandler
{
        void onResponse(String responseText) throws JSONException;
}
