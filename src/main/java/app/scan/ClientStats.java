package app.scan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ClientStats {
    public long startTime;
    public long endTime;
    public long connectTime;
    public long disconnectTime;
    public long requestCount;
    public long responseCount;
    public long errorCount;
    public long retryCount;
    public long bytesSent;
    public long bytesReceived;
    public long queuedCount;
    public long cancelledCount;
    public long timeoutCount;
    /** Replies with HTTP status 100. */
    public long status100;
    /** Replies with HTTP status 200. */
    public long status200;
    /** Replies with HTTP status 202. */
    public long status202;
    /** Replies with HTTP status 204. */
    public long status204;
    /** Replies with HTTP status 399. */
    public long status399;
    /** Replies with HTTP status 400. */
    public long status400;
    /** Replies with HTTP status 401. */
    public long status401;
    /** Replies with HTTP status 408. */
    public long status408;
    /** Replies with HTTP status 413. */
    public long status413;
    /** Replies with HTTP status 429. */
    public long status429;
    /** Replies with HTTP status 503. */
    public long status503;
    /** Replies with another HTTP status from 500 to 599. */
    public long status5xx;
    /** Replies with any other HTTP status. */
    public long statusOther;

    public static final class ToStringHelper {
        private final Object instance;
        private final List<String> valueList;

        public final ToStringHelper add(String str, Object obj) {
            // The builder is sized to the key, the equals sign and the value, so it does not need
            // to grow.
            this.valueList.add(new StringBuilder((String.valueOf(str).length() + 1) + String.valueOf(obj).length()).append(str).append("=").append(String.valueOf(obj)).toString());
            return this;
        }

        @Override
        public final String toString() {
            // Output looks like Name{a=1, b=2}, with no separator after the last entry and just
            // Name{} when nothing was added.
            StringBuilder append = new StringBuilder(100).append(this.instance.getClass().getSimpleName()).append('{');
            int size = this.valueList.size();
            for (int i = 0; i < size; i++) {
                append.append(this.valueList.get(i));
                if (i < size - 1) {
                    append.append(", ");
                }
            }
            return append.append('}').toString();
        }

        private ToStringHelper(Object obj) {
            if (obj == null) {
                throw new NullPointerException("null reference");
            }
            this.instance = obj;
            this.valueList = new ArrayList<>();
        }

        /**
         * The byte argument is ignored and only tells this public constructor apart from the
         * private one.
         */
        public ToStringHelper(Object obj, byte b) {
            this(obj);
        }
    }

    public static boolean equal(Object obj, Object obj2) {
        // Two nulls are equal, and a null never equals a non-null value.
        return obj == obj2 || (obj != null && obj.equals(obj2));
    }

    public static int hash(Object... objArr) {
        return Arrays.hashCode(objArr);
    }
}
