/*
 * A mutable record of one purchase's fields, plus a static encoder for the developer payload. The
 * encoder neither reads nor sets the fields.
 */
package app.scan;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * One owned in-app purchase: its item type ("inapp" or "subs"), product id, purchase token, the
 * developer payload it carries and the signed purchase data with its signature. Also encodes a
 * developer payload (a licence key) the way it travels in a purchase: URL-safe Base64 of its
 * UTF-8 bytes, without padding or line breaks.
 */
public final class PayloadUtils {
    public String itemType;
    public String sku;
    public String token;
    public String developerPayload;
    public String purchaseData;
    public String signature;

    /** Encodes a developer payload; null stays null. */
    public static String encode(String payload) {
        if (payload == null) {
            return null;
        }
        // URL_SAFE uses '-' and '_' in place of '+' and '/', and NO_PADDING drops the trailing
        // '='. For example, "ab" gives "YWI" instead of "YWI=".
        return Base64.encodeToString(payload.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
