/*
 * Talks to the purchase server through the inherited requestWithRetry. getProductIds fetches the
 * product list, records each product's subscription fields in responseCache and returns the ids.
 * verifyPurchase posts a signed receipt together with identification data. Failures surface as an
 * IabException from getProductIds and as a false result from verifyPurchase.
 */
package app.scan;

import com.telteno.billing.v3.IabException;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the product list and verifies purchases with the purchase server.
 */
final class ProductInfoRequest extends PurchaseServer {
    ProductInfoRequest(String order, String uuid, String instanceUrl, String applicationKey) {
        super(order, uuid, instanceUrl, applicationKey);
    }

    @Override
    protected final List<String> getProductIds() throws IabException {
        JSONObject data = requestWithRetry("product", (JSONObject) null, storeName);

        // The cache is replaced rather than merged, so products missing from the latest response
        // are dropped; a JSON error part-way through leaves it partly filled.
        responseCache = new HashMap<>();

        try {
            JSONObject productList = data.getJSONObject("product_list");
            productList.length();
            Iterator<String> it = productList.keys();

            List<String> products = new LinkedList<>();
            for (; it.hasNext();) {
                String product_id = it.next();
                products.add(product_id);
                JSONObject x;

                x = productList.getJSONObject(product_id);
                AbstractMap<String, String> v = new HashMap<>();
                // optString yields an empty string for a missing field, so every cached product
                // has all three keys.
                v.put("subscription_length", x.optString("subscription_length"));
                v.put("subscription_quota", x.optString("subscription_quota"));
                v.put("subscription_type", x.optString("subscription_type"));

                responseCache.put(product_id, v);
            }

            return products;
        } catch (JSONException e) {
            // JSON errors are wrapped so that callers only have to handle IabException.
            throw new IabException(-2002, "" + e);
        }
    }

    @Override
    protected final boolean verifyPurchase(String signedData, String header, String order_token) {
        try {
            JSONObject data = new JSONObject();

            JSONObject receipt_data = new JSONObject(signedData);

            JSONObject purchase_data = new JSONObject();
            purchase_data.put("receipt", signedData);
            purchase_data.put("signature", header);

            data.put("purchase_data", purchase_data);
            data.put("product_id", receipt_data.getString("productId"));
            // When provider is set, identification carries it as an authentication token;
            // otherwise it carries a license key and, if storeName is set, a uuid.
            if (provider != null) {
                JSONObject identification = new JSONObject();
                identification.put("authentication_token", provider);
                data.put("identification", identification);
            } else {
                JSONObject identification = new JSONObject();
                // An explicit order token wins; otherwise the key is derived from the receipt's
                // developerPayload, so a receipt without that field ends in JSONException and
                // false.
                identification.put("license_key", (order_token != null) ? order_token : DeveloperPayload.toLicenseKey(receipt_data.getString("developerPayload")));
                if (this.storeName != null) {
                    identification.put("uuid", this.storeName);
                }
                data.put("identification", identification);
            }

            // The response body is ignored; success means only that the request did not throw.
            requestWithRetry("purchase", data, null);
        } catch (JSONException e) {
            return false;
        } catch (IabException e) {
            return false;
        }

        return true;
    }
}
