// Stand-in server (not the real service): the purchase server, run on this machine by the tests.
package local;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the purchase server that PurchaseServer (ProductInfoRequest) asks. "product" lists
 * the products it sells; "purchase" accepts a purchase only when its own records hold that
 * receipt with that signature for that product (200), and refuses any other (403). Runs point
 * the app at it through the system property purchase_server_url.
 */
public final class StoreServer extends LocalServer {
    private final Map<String, String> products = new ConcurrentHashMap<>();
    private final Map<String, String> signatures = new ConcurrentHashMap<>();

    public StoreServer() throws IOException {
        super("/");
    }

    public String url() {
        return address("/store");
    }

    /** Offers a product, e.g. ("msec_12m", "12"). */
    public void sell(String productId, String months) {
        products.put(productId, months);
    }

    /** Records a purchase the store made: its signed receipt and signature. */
    public void record(String receipt, String signature) {
        signatures.put(receipt, signature);
    }

    @Override
    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.endsWith("/product/")) {
                JSONObject list = new JSONObject();
                for (Map.Entry<String, String> product : products.entrySet()) {
                    list.put(product.getKey(), new JSONObject().put("subscription_length", product.getValue()));
                }
                reply(exchange, 200, new JSONObject().put("product_list", list));
            } else if (path.endsWith("/purchase/")) {
                JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                JSONObject purchase = request.getJSONObject("purchase_data");
                String receipt = purchase.getString("receipt");
                boolean known = purchase.getString("signature").equals(signatures.get(receipt))
                        && request.getString("product_id").equals(new JSONObject(receipt).getString("productId"));
                reply(exchange, known ? 200 : 403, new JSONObject().put("verified", known));
            } else {
                reply(exchange, 404, new JSONObject());
            }
        } catch (JSONException e) {
            reply(exchange, 400, new JSONObject());
        }
    }

}
