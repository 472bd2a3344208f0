/*
 * Exposes the history projection and its column indexes, plus bookmark column values, from the
 * platform Browser provider by looking up public static fields by name at run time, so none of
 * them is referenced at compile time.
 */
package app.scan

import android.provider.Browser

// Reads android.provider.Browser constants through reflection.
internal class BrowserConstants {

    companion object BrowserAccessor {

        @Suppress("UNCHECKED_CAST")
        val historyProjection: Array<String>
            get() {
                return Browser::class.java.getField("HISTORY_PROJECTION").get(Browser::class.java) as Array<String>
            }

        /**
         * Each index getter repeats the reflective lookup on every read; a missing field throws
         * NoSuchFieldException, and the cast fails if the value is not an Int.
         */
        val historyProjectionTitleIndex: Int
            get() = Browser::class.java.getField("HISTORY_PROJECTION_TITLE_INDEX").get(Browser::class.java) as Int

        val historyProjectionUrlIndex: Int
            get() = Browser::class.java.getField("HISTORY_PROJECTION_URL_INDEX").get(Browser::class.java) as Int

        val historyProjectionDateIndex: Int
            get() = Browser::class.java.getField("HISTORY_PROJECTION_DATE_INDEX").get(Browser::class.java) as Int

        val historyProjectionVisitsIndex: Int
            get() = Browser::class.java.getField("HISTORY_PROJECTION_VISITS_INDEX").get(Browser::class.java) as Int

        // Reads the named constant from the nested Browser.BookmarkColumns class.
        @Suppress("SameParameterValue")
        fun getBookmarkColumn(bookmarkColumnName: String): Any {
            // The dollar sign joins the outer and nested class names in JVM binary form.
            val clazz = Class.forName(Browser::class.java.name + "\$BookmarkColumns")
            val field = clazz.getField(bookmarkColumnName)
            return field.get(clazz)
        }
    }
}
