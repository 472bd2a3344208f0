/*
 * Picks a browser-specific history reader and wraps it in a BrowserItem. create chooses Chrome,
 * the BROWSER_2_PACKAGE browser or the stock AOSP reader, based on browserType and on the
 * installed or default browser. Each SupportedBrowser subclass sets its projection, selection,
 * sort order and exclusion suffix in its init block. query runs these against a ContentResolver,
 * toHistoryItem turns cursor rows into HistoryItem values, and processItem filters items and
 * passes them to an IProcessorVisitor. The Chrome reader keeps state between processItem calls
 * until reset is called, and the report methods send tracking events tagged with the browser's
 * plugin name.
 */
package com.telteno.ms.browserhistory

import android.annotation.SuppressLint
import android.content.ContentResolver
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.Browser
import android.provider.Settings
import app.scan.BrowserConstants
import app.scan.DeviceIdProvider2
import com.telteno.common.PackageUtility
import com.telteno.ms.tracking.BrowserTrackingHelper
import java.util.LinkedList

/**
 * The constructor is private, so instances come only from create.
 */
class BrowserItem private constructor(val browser: BrowserItem.SupportedBrowser) {
    @SuppressLint("DefaultLocale")
    class HistoryItem(val url: String, title: String?, val date: Long) {
        val title: String

        init {
            this.title = title ?: ""
        }

        @SuppressLint("DefaultLocale")
        override fun toString(): String {
            return String.format("url(%s) title(%s) date(%d)", url, title, date)
        }

        override fun hashCode(): Int {
            // Folds the 64-bit date into an int, the same way Long.hashCode does. It combines the
            // same three fields that equals compares, so equal items hash alike.
            var result = 31 + (date xor (date ushr 32)).toInt()
            result = 31 * result + title.hashCode()
            result = 31 * result + url.hashCode()
            return result
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other == null) return false
            if (javaClass != other.javaClass) return false
            // This shadows the parameter. The earlier null check guarantees that the non-null
            // assertion holds.
            val other = other as HistoryItem?
            if (date != other!!.date) return false
            return if (title != other.title) false else url == other.url
        }
    }

    /**
     * Reads the newest history entries from whichever of two Chrome providers was updated most
     * recently, and drops entries it has already passed on.
     */
    class BrowserChrome internal constructor(url: String) : SupportedBrowser(CHROME_PACKAGE, Uri.parse(url)) {
        private val seenItems = LinkedList<HistoryItem>()
        private val bookmarkProjection: Array<String?>
        private val uris: Array<Uri>
        private val latestSortOrder: String

        init {
            // The column order must match toHistoryItem, which reads column 0 as the URL and
            // column 1 as the date.
            projection = arrayOf(
                BrowserConstants.historyProjection[BrowserConstants.historyProjectionUrlIndex],
                BrowserConstants.historyProjection[BrowserConstants.historyProjectionDateIndex]
            )
            exclusionSuffix = null
            selection = null
            // Appending a limit to the sort order is a common way to make a provider's SQL return
            // only the two newest rows.
            sortOrder = (BrowserConstants.getBookmarkColumn("DATE") as String) + " DESC limit 2"
            bookmarkProjection = arrayOf(BrowserConstants.historyProjection[BrowserConstants.historyProjectionDateIndex])
            // findLatestUri checks these in order: index 0 is the URI chosen by create, and index
            // 1 is the bookmarks provider.
            uris = arrayOf(baseUri, Uri.parse("content://" + CHROME_PACKAGE + ".browser/bookmarks"))
            latestSortOrder = (BrowserConstants.getBookmarkColumn("DATE") as String) + " DESC limit 1"
        }

        protected override fun toHistoryItem(cursor: Cursor): HistoryItem {
            return HistoryItem(cursor.getString(0), null, cursor.getLong(1))
        }

        override fun query(resolver: ContentResolver): Cursor? {
            return resolver.query(findLatestUri(resolver), projection, selection, null, sortOrder)
        }

        override fun supportsDateSort(): Boolean {
            return true
        }

        override fun skipsDuplicates(): Boolean {
            return true
        }

        override fun reset() {
            seenItems.clear()
        }

        /**
         * seenItems holds the items already dispatched that share the newest date seen. For
         * example, with seen = {(a,100)}: (b,100) is dispatched and added; (a,100) again is
         * dropped; (c,101) clears the list and leaves only c; and (d,99) is dropped because it is
         * older.
         */
        override fun processItem(item: HistoryItem, visitor: IProcessorVisitor) {
            var lastSeenItem: HistoryItem? = null
            if (!seenItems.isEmpty()) {
                lastSeenItem = seenItems.first
            }
            if (lastSeenItem == null) {
                visitor.onItem(item)
                seenItems.add(item)
            }
            else if (lastSeenItem.date < item.date) {
                seenItems.clear()
                visitor.onItem(item)
                seenItems.add(item)
            }
            else if (lastSeenItem.date > item.date) {
                // Older than the last dispatched item
            }
            else if (!seenItems.contains(item)) {
                visitor.onItem(item)
                seenItems.add(item)
            }
        }

        /**
         * Unlike the base class, this does not call onComplete.
         */
        override fun finish(visitor: IProcessorVisitor) {}

        override fun reportMalicious(context: Context) {
            BrowserTrackingHelper.trackBlockPageShown(context, "malicious", "plugin_chrome")
        }

        override fun reportSafeBankingToast(context: Context) {
            BrowserTrackingHelper.trackToastShown(context, "safebankingtoast", "plugin_chrome")
        }

        // Picks the first provider whose newest entry is at most five seconds old, else the base URI
        private fun findLatestUri(resolver: ContentResolver): Uri {
            var cursor: Cursor? = null
            try {
                // The time is taken once, so both providers are measured against the same instant.
                val websiteFocusTimestamp = System.currentTimeMillis()
                for (i in 0..1) {
                    val uri = uris[i]
                    cursor = resolver.query(uri, bookmarkProjection, null, null, latestSortOrder)
                    if (cursor != null) {
                        // With now = 10000, a newest date of 5000 qualifies and 4999 does not.
                        if (cursor.moveToFirst() && cursor.getLong(0) >= websiteFocusTimestamp - 5000) {
                            // The cursor is still set here, so the finally block closes it.
                            return uri
                        }

                        cursor.close()
                        // Clearing the reference keeps the finally block from closing the same
                        // cursor a second time.
                        cursor = null
                    }

                }
            } finally {
                if (cursor != null) {
                    cursor.close()
                }

            }

            return baseUri
        }
    }

    /**
     * Reads only the URL of the single newest history row.
     */
    class BrowserAospJB2 internal constructor() : SupportedBrowser(BROWSER_2_PACKAGE, Uri.parse("content://" + BROWSER_2_PACKAGE + ".browser/history")) {
        init {
            projection = arrayOf(BrowserConstants.historyProjection[BrowserConstants.historyProjectionUrlIndex])
            exclusionSuffix = null
            selection = null
            sortOrder = (BrowserConstants.getBookmarkColumn("DATE") as String) + " DESC limit 1"
        }

        protected override fun toHistoryItem(cursor: Cursor): HistoryItem {
            // The projection has no date column, so the date is fixed at 0.
            return HistoryItem(cursor.getString(0), null, 0)
        }

        override fun supportsDateSort(): Boolean {
            return true
        }

        override fun processItem(item: HistoryItem, visitor: IProcessorVisitor) {
            // This browser has a null exclusionSuffix, so the base processItem, which asserts that
            // the suffix is non-null, cannot be used here.
            visitor.onItem(item)
        }

        override fun finish(visitor: IProcessorVisitor) {}
    }

    /**
     * Builds on the bookmarks URI. If bookmarksUri cannot find its field, construction fails with
     * NoSuchFieldException.
     */
    class BrowserAosp @Throws(IllegalAccessException::class, NoSuchFieldException::class) internal constructor(context: Context, packageName: String) : SupportedBrowser(packageName, bookmarksUri()) {
        init {
            projection = arrayOf(
                BrowserConstants.historyProjection[BrowserConstants.historyProjectionTitleIndex],
                BrowserConstants.historyProjection[BrowserConstants.historyProjectionUrlIndex]
            )
            // The suffix has the form " (<android_id>)".
            exclusionSuffix = " (" + Settings.Secure.getString(context.contentResolver, "android_id") + ")"
            // Keeps only non-bookmark rows whose title does not end with the suffix. In LIKE,
            // repeated % signs match the same as a single one.
            selection = (BrowserConstants.getBookmarkColumn("BOOKMARK") as String) + " = 0 AND " +
                    BrowserConstants.historyProjection[BrowserConstants.historyProjectionTitleIndex] +
                        " NOT LIKE \"%%%" + exclusionSuffix + "\""
            // A null sort order leaves the row order to the provider's default.
            sortOrder = null
        }

        override fun supportsDateSort(): Boolean {
            return true
        }

        protected override fun toHistoryItem(cursor: Cursor): HistoryItem {
            // The indexes follow the projection above: 0 is the title and 1 is the URL.
            return HistoryItem(cursor.getString(1), cursor.getString(0), 0)
        }

        companion object {
            // Read through reflection since the field is missing from newer SDKs
            private fun bookmarksUri(): Uri {
                // If the field is absent, getField throws NoSuchFieldException, and create turns
                // that into a null result.
                val field = Browser::class.java.getField("BOOKMARKS_URI")
                return field.get(Browser::class.java) as Uri
            }
        }
    }

    abstract class SupportedBrowser protected constructor(private val packageName: String, val baseUri: Uri) {
        /**
         * These are left null by the base constructor and filled in by each subclass's init block.
         */
        internal var projection: Array<String?>? = null
        internal var sortOrder: String? = null
        internal var exclusionSuffix: String? = null
        internal var selection: String? = null

        fun hasExclusion(): Boolean {
            return exclusionSuffix != null
        }

        protected open fun supportsDateSort(): Boolean {
            return false
        }

        fun isExcluded(item: HistoryItem): Boolean {
            // This tolerates a null suffix. The base processItem below asserts that the suffix is
            // non-null, so a subclass with no suffix must override processItem.
            return exclusionSuffix != null && item.title.contains(exclusionSuffix!!)
        }

        open fun reset() {

        }

        open fun skipsDuplicates(): Boolean {
            return false
        }

        protected open fun query(resolver: ContentResolver): Cursor? {
            return resolver.query(baseUri, projection, selection, null, sortOrder)
        }


        protected abstract fun toHistoryItem(cursor: Cursor): HistoryItem

        open fun processItem(item: HistoryItem, visitor: IProcessorVisitor) {
            if (!item.title.contains(exclusionSuffix!!)) {
                visitor.onItem(item)
            }
        }

        open fun finish(visitor: IProcessorVisitor) {
            visitor.onComplete()
        }

        open fun reportMalicious(context: Context) {
            BrowserTrackingHelper.trackBlockPageShown(context, "malicious", "plugin_aosp")
        }

        open fun reportSafeBankingToast(context: Context) {
            BrowserTrackingHelper.trackToastShown(context, "safebankingtoast", "plugin_aosp")
        }

        /**
         * Receives each accepted item through onItem. The base finish then signals the end of the
         * pass with onComplete.
         */
        interface IProcessorVisitor {
            fun onItem(item: HistoryItem)
            fun onComplete()
        }
    }

    companion object {
        private val CHROME_PACKAGE = "com.android.chrome"
        private val BROWSER_2_PACKAGE = "com.sec.android.app.sbrowser"
        private val BROWSER_3_PACKAGE = "com.google.android.browser"

        @JvmStatic
        fun create(context: Context, browserType: Int): BrowserItem? {
            val packageName: String?
            if (1 == browserType) {
                if (DeviceIdProvider2.isPackageInstalled(context, CHROME_PACKAGE)) {
                    val version = DeviceIdProvider2.getVersionCode(context, CHROME_PACKAGE)
                    // Chrome builds below 2164000 expose history under the bookmarks URI
                    val url = if (version in 1..2163999)
                        "content://" + CHROME_PACKAGE + ".browser/bookmarks"
                    else
                        "content://" + CHROME_PACKAGE + ".browser/history"
                    return BrowserItem(BrowserChrome(url))
                }
            }
            else {
                packageName = PackageUtility.getDefaultBrowserPackage(context)
                if (packageName != null) {
                    val browser: SupportedBrowser
                    if (BROWSER_2_PACKAGE == packageName) {
                        browser = BrowserAospJB2()
                    }
                    else {
                        try {
                            // Any default browser other than the two known packages is read as
                            // "com.android.browser".
                            browser = BrowserAosp(context, if (BROWSER_3_PACKAGE == packageName) BROWSER_3_PACKAGE else "com.android.browser")
                        } catch (e: NoSuchFieldException) {
                            return null
                        }
                    }
                    return BrowserItem(browser)
                }
            }

            return null
        }
    }
}
