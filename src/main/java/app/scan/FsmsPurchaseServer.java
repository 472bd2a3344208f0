/*
 * Purchase server variant under the "FSMS" API path that fetches product ids and verifies
 * purchases through the base class's retried JSON requests. Product lookup failures surface as
 * IabException, while verification turns every failure into false.
 */
package app.scan;

import com.telteno.billing.v3.IabException;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class FsmsPurchaseServer extends PurchaseServer
{
    FsmsPurchaseServer(final String baseUrl) {
        // Provider and store name are passed as null; the product request sends its own fixed
        // provider value in the body instead.
        super(baseUrl, "FSMS", null, null);
    }

    @Override
    protected final List<String> getProductIds() throws IabException {
        JSONObject request = new JSONObject();
        try {
            request.put("provider", "Acmecorp");
            request.put("category", "Security");
            request.put("osType", "Android");
        } catch (final JSONException e) {
            throw new IabException(-1008, e.toString());
        }

        JSONObject response = requestWithRetry("getProducts", request, null);
        final List<String> productIds;
        try {
            JSONArray products = response.getJSONArray("meta");
            // An empty "meta" array is rejected, so callers never receive an empty product list.
            if (products.length() == 0) {
                throw new IabException(-2003, "Purchase server response returned empty product list");
            }
            productIds = new LinkedList<String>();
            for (int i = 0; i < products.length(); i++)
                productIds.add(products.getJSONObject(i).getString("productIdentifier"));
        } catch (JSONException e) {
            throw new IabException(-2002, e.toString());
        }
        return productIds;
    }

    @Override
    protected final boolean verifyPurchase(final String signedData, final String signature, final String license) {
        try {
            JSONObject signedObj = new JSONObject(signedData);
            JSONObject request = new JSONObject();
            request.put("signed_data", signedData);
            request.put("signature_base64", signature);
            // With a null license the developerPayload from the signed data is sent; signedData
            // must parse as JSON even when a license is given.
            request.put("license", license != null ? license : signedObj.getString("developerPayload"));

            JSONObject response = requestWithRetry("purchase", request, null);
            return response.getBoolean("verified");
        } catch (final JSONException ignored) {
        } catch (final IabException ignored) {
        }
        // JSON and request errors both fall through to here, so callers cannot tell a failed
        // request from an unverified purchase.
        return false;
    }
}
