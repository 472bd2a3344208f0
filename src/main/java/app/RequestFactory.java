/*
 * Builds the JSON POST requests sent to the push server and joins URL pieces; callers pass the
 * request to PushRegistrar.HttpClient, which sends it.
 */
package app;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Builds the requests to the push-notification (PNS) server: POST requests with a JSON object
 * body.
 */
public final class RequestFactory {
    private RequestFactory() {
    }

    /**
     * Returns a POST to {@code url} whose body is the JSON object of the given fields.
     */
    public static HttpPost createPost(String url, Map<String, String> fields) {
        HttpPost post = new HttpPost(url);
        JSONObject body = new JSONObject();
        // A null map gives a body of just "{}".
        if (fields != null) {
            try {
                for (Map.Entry<String, String> field : fields.entrySet()) {
                    body.put(field.getKey(), field.getValue());
                }
            } catch (org.json.JSONException e) {
                // Only a null key makes put fail; a map of names never holds one.
                throw new IllegalArgumentException(e);
            }
        }
        // The body is encoded as UTF-8 and its content type names that charset, which
        // HttpClient.send copies onto the connection.
        StringEntity entity = new StringEntity(body.toString(), StandardCharsets.UTF_8);
        entity.setContentType("application/json; charset=utf-8");
        post.setEntity(entity);
        post.setHeader("Accept", "application/json");
        return post;
    }

    /**
     * Joins a base URL and a path with exactly one "/" between them, for example
     * ("https://host/api/v1/t", "unsubscribe") gives "https://host/api/v1/t/unsubscribe".
     */
    public static String buildUrl(String baseUrl, String path) {
        // Null or empty path returns the base unchanged; baseUrl must not be null otherwise, since
        // endsWith is called on it.
        if (path == null || path.isEmpty()) {
            return baseUrl;
        }
        boolean baseSlash = baseUrl.endsWith("/");
        boolean pathSlash = path.startsWith("/");
        // Both sides have a slash: ("a/", "/b") drops one of them to give "a/b".
        if (baseSlash && pathSlash) {
            return baseUrl + path.substring(1);
        }
        // Exactly one side has the slash: ("a/", "b") and ("a", "/b") both give "a/b".
        if (baseSlash || pathSlash) {
            return baseUrl + path;
        }
        // Neither side has one: ("a", "b") gets a slash added, giving "a/b".
        return baseUrl + "/" + path;
    }
}
