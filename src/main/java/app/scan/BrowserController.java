/*
 * Exposes to the dialogs only the browser state they act on: two page lists and the front page.
 */
package app.scan;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

/**
 * The in-app browser as its SSL and sign-in dialogs (SslErrorDialogs) see it: the pages it has
 * open, the sign-ins still waiting for an answer, and the page in front.
 */
public interface BrowserController {

    /** The pages the browser has open. */
    Pages getWindows();

    /** The pages whose sign-in waits for the user. */
    Pages getResults();

    /** The page in front, or null. */
    WebView getCurrentWebView();

    /** A list of pages; a cancelled one leaves it. */
    final class Pages {
        /**
         * Removal uses equals and drops only the first matching entry. Cancelling an entry that is
         * not in the list leaves it unchanged.
         */
        public final List<AuthResult> entries = new ArrayList<>();

        public void cancel(AuthResult entry) {
            entries.remove(entry);
        }
    }
}
