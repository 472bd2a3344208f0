/*
 * Parses HTTP dates in the RFC 1123 form and turns them into seconds left from a given time.
 */
package app.scan;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date helpers for HTTP replies.
 */
public final class DateUtils {

    private DateUtils() {
    }

    /**
     * Seconds from now until the HTTP date (an Expires header, RFC 1123); 0 or less when it has
     * passed, and 0 when the value is missing or not a date.
     */
    public static long secondsUntil(Date now, String httpDate) {
        if (httpDate == null) {
            return 0L;
        }
        // A new formatter is built on each call, since SimpleDateFormat keeps parse state and
        // cannot be shared between threads. Locale.US makes English day and month names parse on
        // any device locale.
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            Date date = format.parse(httpDate.trim());
            // Integer division truncates toward zero. For example, now at 12:00:00 GMT and
            // "…12:10:00 GMT" gives 600, and a date 1.5 s in the past gives −1.
            return date == null ? 0L : (date.getTime() - now.getTime()) / 1000L;
        } catch (ParseException e) {
            return 0L;
        }
    }
}
