/*
 * Delivers an integer result code and an optional Bundle to onReceiveResult, either in the same
 * process (directly or posted to a Handler) or across processes through a binder callback.
 * Parceling a receiver creates, once, a binder stub that wraps it and calls back into it.
 * Unparceling yields a non-local copy whose send forwards through that binder. The nested runnable
 * carries one result to the handler thread, and its companion holds static helpers: permission and
 * locale checks, reflection wrappers, jar extraction, table copying with encoded columns, and
 * Parcel writers that emit a field header and back-patch lengths.
 */
package android.support.v4.os

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.ActivityManager
import android.content.ComponentName
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import android.net.http.SslCertificate
import android.net.wifi.WifiConfiguration
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Parcel
import android.os.Parcelable
import android.os.RemoteException
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.BulletSpan
import android.view.ContextMenu
import android.view.Menu
import android.webkit.CookieManager
import android.webkit.WebView

import com.telteno.ufo.util.FileUtility

import androidx.core.app.AppOpsManagerCompat as AppOpsHelper
import app.scan.NextInputProvider
import app.scan.Processor
import android.support.v4.os.IResultReceiver as ResultCallback
import app.scan.RuntimeVersion
import app.scan.ValueCodec

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.lang.reflect.InvocationTargetException
import java.security.cert.X509Certificate
import java.util.Arrays
import java.util.Collections
import java.util.Locale
import java.util.Vector
import java.util.jar.JarFile
import java.util.zip.ZipEntry

import junit.framework.Assert

@SuppressLint("BanParcelableUsage")
open class ResultReceiver : Parcelable {
    /**
     * Binder callback used by non-local instances; on a parceled local instance it holds the stub
     * created by writeToParcel, and it stays null on an unparceled copy whose parcel held no
     * binder.
     */
    internal var remote: ResultCallback?
    internal val local: Boolean
    /**
     * When non-null, each result is posted to this handler instead of being delivered on the
     * calling thread; unparceled instances always have it null.
     */
    internal val handler: Handler?

    open fun send(resultCode: Int, resultData: Bundle?) {
        if (this.local) {
            if (this.handler != null) {
                // The runnable holds the code and Bundle until the handler's thread runs it and
                // calls onReceiveResult there.
                this.handler.post(ReceiverUtils(this, resultCode, resultData))
            } else {
                onReceiveResult(resultCode, resultData)
            }
        } else if (this.remote != null) {
            // A RemoteException is caught and ignored, so a result sent to a process that has died
            // is lost without any error reaching the caller.
            try {
                this.remote
                        ?.send(resultCode, resultData)
            } catch (localException: RemoteException) {
            }

        }
    }

    /**
     * Override point for receiving results; the base version ignores them.
     */
    protected open fun onReceiveResult(resultCode: Int, resultData: Bundle?) {}

    /**
     * Returns 0, declaring no special contents such as file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The lock makes concurrent parcel writes share one stub, so every parcel of this receiver
        // carries the same binder object.
        synchronized(this) {
            if (this.remote == null) {
                this.remote = RemoteReceiverStub()
            }
            // Only the binder crosses the parcel; the receiver's own fields and subclass state are
            // not written.
            dest.writeStrongBinder(this.remote?.asBinder())
        }
    }

    /**
     * Builds the receiving side of a parcel: never local and never with a handler, so send always
     * goes through the remote callback.
     */
    internal constructor(parcel: Parcel) {
        var callback: ResultCallback? = null
        this.local = false
        this.handler = null
        val binder = parcel.readStrongBinder()
        if (binder != null) {
            // In the same process the binder returns the stub object itself, used without a proxy;
            // otherwise asInterface wraps the binder in a proxy that makes transactions.
            val iInterface = binder.queryLocalInterface("android.support.v4.os.IResultReceiver")
            callback = if (iInterface != null && iInterface is ResultCallback) iInterface else ResultCallback.Stub.asInterface(binder)
        }
        this.remote = callback
    }

    /**
     * Binder-side entry point: incoming calls are routed to the outer receiver's handler if it has
     * one, otherwise onReceiveResult runs on the binder thread that received the call.
     */
    internal inner class RemoteReceiverStub : ResultCallback.Stub() {

        override fun send(resultCode: Int, resultData: Bundle?) {
            if (this@ResultReceiver.handler != null) {
                this@ResultReceiver.handler.post(ReceiverUtils(this@ResultReceiver, resultCode, resultData))
            } else {
                this@ResultReceiver.onReceiveResult(resultCode, resultData)
            }
        }
    }

    /**
     * Runnable that delivers one stored result code and Bundle to the receiver when run; the
     * one-argument constructor stores code 0 and a null Bundle.
     */
    @Deprecated("")
    class ReceiverUtils internal constructor(private val receiver: ResultReceiver, internal var resultCode: Int, internal var resultData: Bundle?) : Runnable {

        constructor(receiver: ResultReceiver) : this(receiver, 0, null)

        override fun run() {
            receiver.onReceiveResult(this.resultCode, this.resultData)
        }

        companion object {
            @JvmField
            val GMS_STATS_COMPONENT = ComponentName("com.google.android.gms", "com.google.android.gms.common.stats.GmsCoreStatsService")

            /**
             * Returns -1 when the process lacks the permission or no package can be found for its
             * uid, -2 when the permission maps to an app op and noting it returns non-zero, and 0
             * otherwise, including permissions that map to no op.
             */
            fun checkPermissionStatus(c: Context, s: String): Int {
                val myPid = android.os.Process.myPid()
                val myUid = android.os.Process.myUid()
                var packageName = c.packageName
                if (c.checkPermission(s, myPid, myUid) == -1)
                    return -1
                var op = AppOpsHelper.permissionToOp(s)
                if (op != null) {
                    // Without a package name on the context, the first package registered for this
                    // uid is used for the op check.
                    if (packageName == null) {
                        val packages = c.packageManager.getPackagesForUid(myUid)
                        if (packages == null || packages.size <= 0) {
                            return -1
                        }
                        packageName = packages[0]
                    }
                    if (AppOpsHelper.noteProxyOp(c, op, packageName) != 0) {
                        return -2
                    }
                }
                return 0
            }

            /**
             * Appends the simple class name, then '{' and the identity hash in hex, leaving the
             * brace open for the caller. An anonymous class has an empty simple name, so for a
             * class named a.b.Outer$1 the text after the last dot, Outer$1, is used.
             */
            fun appendSimpleDescription(o: Any?, sb: StringBuilder) {
                if (o == null) {
                    sb.append("null")
                } else {
                    var name = o.javaClass.simpleName
                    if (name == null || name.length <= 0) {
                        name = o.javaClass.name
                        var end = name.lastIndexOf('.')
                        if (end > 0) {
                            name = name.substring(end + 1)
                        }
                    }
                    sb.append(name).append('{').append(Integer.toHexString(System.identityHashCode(o)))
                }
            }
            /**
             * Builds a tag from the configuration locale in the form language-COUNTRY-variant. The
             * language must be two or three ASCII letters, else the result is en-US; for language
             * "en" and country "us" the country is uppercased, giving en-US. The country is added
             * only if it is two letters or three digits, the variant only if normalizeVariant
             * accepts it.
             */
            fun getLocaleTag(context: Context): String {
                val str = StringBuffer()
                val locale = context.resources.configuration.locale
                val lowerCase = locale.language.lowercase(Locale.ROOT)
                if (!lowerCase.isEmpty() && isLetters(lowerCase, 3)) {
                    str.append(lowerCase)
                    val upperCase = locale.country.uppercase(Locale.ROOT)
                    if (!upperCase.isEmpty() && (isLetters(upperCase, 2) || isThreeDigits(upperCase))) {
                        str.append("-").append(upperCase)
                    }
                    val normalizeVariant = normalizeVariant(locale.variant)
                    if (!normalizeVariant.isEmpty()) {
                        str.append("-").append(normalizeVariant)
                    }
                    return str.toString()
                }
                return "en-US"
            }

            /**
             * True only for a string of 2 to maxLen ASCII letters of either case; the length is
             * checked before any character.
             */
            private fun isLetters(s: String, maxLen: Int): Boolean {
                val len = s.length
                if (len in 2..maxLen) {
                    for (i in 0 until len) {
                        val c = s[i]
                        if (c !in 'a'..'z') {
                            if (c !in 'A'..'Z') {
                                return false
                            }
                        }
                    }
                    return true
                }
                return false
            }
            /**
             * True only for exactly three ASCII digits, such as 419.
             */
            private fun isThreeDigits(s: String): Boolean {
                if (s.length != 3) {
                    return false
                }
                for (i in 0..2) {
                    if (s[i] !in '0'..'9') {
                        return false
                    }
                }
                return true
            }

            /**
             * Hyphens become underscores and each subtag must be 5 to 8 ASCII alphanumerics, or 4
             * alphanumerics starting with a digit; one bad subtag rejects the whole variant and
             * returns "". For example 1901-abcde gives 1901_abcde, while ab gives "".
             */
            private fun normalizeVariant(v: String?): String {
                if (v != null && !v.isEmpty()) {
                    val code = v.replace('-', '_')
                    // Empty pieces in the middle, as from a doubled separator, stay in the list
                    // and fail the length rules.
                    val deviceLocale = code.split("_").dropLastWhile { it.isEmpty() }
                    for (deviceLang in deviceLocale) {
                        if (deviceLang.length >= 5 && deviceLang.length <= 8) {
                            if (!isAlphanumeric(deviceLang)) {
                                return ""
                            }
                        } else if (deviceLang.length != 4 || deviceLang[0] !in '0'..'9' || !isAlphanumeric(deviceLang)) {
                            return ""
                        }
                    }
                    return code
                }
                return ""
            }

            /**
             * Accepts only ASCII letters and digits; an empty string returns true.
             */
            private fun isAlphanumeric(s: String): Boolean {
                for (i in 0 until s.length) {
                    val c = s[i]
                    if (c !in 'a'..'z') {
                        if (c !in 'A'..'Z' && c !in '0'..'9') {
                            return false
                        }
                    }
                }
                return true
            }

            /**
             * The bullet span covers the whole of s with an 8-pixel gap, and the newline after it
             * ends the bullet's paragraph.
             */
            fun appendBulletLine(sb: SpannableStringBuilder, s: String) {
                val spannableString = SpannableString(s)
                spannableString.setSpan(BulletSpan(8), 0, s.length, 33)
                sb.append(spannableString).append('\n')
            }
            /**
             * Below API 28 the result is false without any call; otherwise the method is found and
             * invoked by reflection, and a result that is not a Boolean gives null. Reflection
             * exceptions propagate to the caller.
             */
            @TargetApi(28)
            fun isBackgroundRestricted(activityManager: ActivityManager): Boolean? {
                var `object`: Any? = false
                if (android.os.Build.VERSION.SDK_INT >= 28) {
                    val method = activityManager.javaClass.getMethod("isBackgroundRestricted")
                    `object` = method.invoke(activityManager)
                }
                return `object` as? Boolean
            }

            /**
             * Looks up the public getCookie overload taking a String and a primitive boolean,
             * passes the flag boxed, and returns null if the result is not a String.
             */
            fun getCookieViaReflection(cookieManager: CookieManager, url: String, includeCookieValue: Boolean): String? {
                val method = cookieManager.javaClass.getMethod("getCookie", String::class.java, java.lang.Boolean.TYPE)
                return method.invoke(cookieManager, url, java.lang.Boolean.valueOf(includeCookieValue)) as? String
            }

            /**
             * Method.invoke throws IllegalArgumentException if menu is not an instance of the
             * looked-up internal class, and ClassNotFoundException propagates if that class cannot
             * be loaded.
             */
            fun setMenuInfoViaReflection(menu: Menu, menuInfo: ContextMenu.ContextMenuInfo?) {
                val cls = Class.forName("com.android.internal.view.menu.MenuBuilder")
                val method = cls.getMethod("setCurrentMenuInfo", ContextMenu.ContextMenuInfo::class.java)
                method.invoke(menu, menuInfo)
            }

            @Throws(IllegalAccessException::class, NoSuchMethodException::class, InvocationTargetException::class)
            fun getCertificateDigest(certificate: SslCertificate, x509Certificate: X509Certificate, algorithm: String): String {
                // getDeclaredMethod searches only the runtime class itself, not its superclasses,
                // and setAccessible allows a non-public method to be called.
                val method = certificate.javaClass.getDeclaredMethod("getDigest", X509Certificate::class.java, String::class.java)
                method.isAccessible = true
                // The cast requires a non-null String result; anything else throws.
                val invoke = method.invoke(certificate, x509Certificate, algorithm) as String
                return invoke
            }

            fun findStateDrawableIndex(stateListDrawable: StateListDrawable, iArr: IntArray): Int {
                val method = stateListDrawable.javaClass.getMethod("getStateDrawableIndex", IntArray::class.java)
                // The reflected call's boxed result is cast and unboxed to Int.
                return method.invoke(stateListDrawable, iArr) as Int
            }

            fun getStateDrawableCompat(stateListDrawable: StateListDrawable, i: Int): Drawable? {
                val method = stateListDrawable.javaClass.getMethod("getStateDrawable", Integer.TYPE)
                // Returns null if the reflected call gives anything other than a Drawable.
                return method.invoke(stateListDrawable, Integer.valueOf(i)) as? Drawable
            }

            fun getTouchIconUrlCompat(webView: WebView): String? {
                val method = webView.javaClass.getMethod("getTouchIconUrl")
                return method.invoke(webView) as? String
            }

            /**
             * Unlike the other wrappers, this cast fails rather than returning null if the result
             * is not a String.
             */
            fun getPrintableSsidCompat(config: WifiConfiguration): String {
                val method = config.javaClass.getMethod("getPrintableSsid")
                return method.invoke(config) as String
            }

            @Throws(IOException::class)
            fun extractJar(str: String, str2: String, str3: String?): Vector<String>? {
                var `object`: Vector<String>? = null
                if (str3 == null) {
                    return `object`
                }
                val jarFile = JarFile(str)
                val vector = Vector<String>()
                try {
                    // The trailing dot is removed when isInsideDirectory takes the canonical path,
                    // so the base compares as str3 itself.
                    val baseDir = File(str3, ".")
                    val extractZipFileEntries = extractZipFileEntries(jarFile, str2)
                    for (zipEntry in extractZipFileEntries) {
                        val file = File(str3, zipEntry.getName().substring(str2.length))
                        if (!isInsideDirectory(baseDir, file)) {
                            throw IOException("Entry is outside of the target directory: " + zipEntry.getName())
                        }
                        // Creates missing parent directories for entries in subfolders; the mkdirs
                        // result is not checked and a failure surfaces when the output stream
                        // opens.
                        file.parentFile.mkdirs()
                        if (file.exists()) {
                            zipEntry.crc
                            FileUtility.calculateCrc(FileInputStream(file))
                        }
                        file.absolutePath
                        // Deleting first means an existing file is replaced rather than written
                        // over in place.
                        file.delete()
                        val fileOutputStream = FileOutputStream(file)
                        var inputStream: InputStream? = null
                        // Both streams are closed in finally and close errors are ignored; a path
                        // is added to the result only after its copy completes.
                        try {
                            inputStream = jarFile.getInputStream(zipEntry)
                            copyStream(inputStream, fileOutputStream)
                            vector.add(file.absolutePath)
                        } finally {
                            try {
                                inputStream?.close()
                            } catch (e: IOException) {
                                e.message
                            }
                            try {
                                fileOutputStream.close()
                            } catch (e: IOException) {
                                e.message
                            }
                        }
                    }
                    `object` = vector
                    return `object`
                } finally {
                    try {
                        jarFile.close()
                    } catch (e: IOException) {
                        e.message
                    }
                }
            }

            @Throws(IOException::class)
            private fun isInsideDirectory(baseDir: File, file: File): Boolean {
                val basePath = baseDir.canonicalPath
                val prefix = if (basePath.endsWith(File.separator)) basePath else basePath + File.separator
                val path = file.canonicalPath
                // An entry named exactly as the prefix is written to the target itself.
                return path == basePath || path.startsWith(prefix)
            }

            /**
             * Collects matching entries in the jar's enumeration order; an empty prefix selects
             * every entry, directory entries included.
             */
            private fun extractZipFileEntries(jarFile: JarFile, str: String): Vector<ZipEntry> {
                val vector = Vector<ZipEntry>()
                val entries = jarFile.entries()
                while (entries.hasMoreElements()) {
                    val nextElement = entries.nextElement()
                    if (nextElement.name.startsWith(str)) {
                        vector.add(nextElement)
                    }
                }
                return vector
            }

            @Throws(IOException::class)
            private fun copyStream(`is`: InputStream, os: FileOutputStream) {
                val bArr = ByteArray(8192)
                val bufferedOutputStream = BufferedOutputStream(os, 8192)
                var i: Int
                try {
                    while (true) {
                        i = `is`.read(bArr, 0, 8192)
                        if (i == -1) {
                            break
                        }
                        bufferedOutputStream.write(bArr, 0, i)
                    }
                    bufferedOutputStream.flush()
                } finally {
                    try {
                        bufferedOutputStream.close()
                    } catch (e: IOException) {
                        e.message
                    }
                }
            }

            /**
             * Copies every row of fromTable into toTable, keeping only source columns found in
             * columnMap and renaming them. All values are read with getString. A value is passed
             * through encryptor.encode only when both encryptor and the set are given and the set
             * holds the destination name: with map {a to b} and set {b}, column a lands in b
             * encoded. Rows with no mapped column are skipped.
             */
            fun copyTable(db: SQLiteDatabase, fromTable: String, toTable: String, columnMap: Map<String, String>, encryptor: ValueCodec?, encryptedColumnSet: Set<String>?) {
                var cursor: Cursor? = null
                try {
                    cursor = db.query(fromTable, null, null, null, null, null, null)
                    if (cursor != null && cursor.moveToFirst()) {
                        val columnCount = cursor.columnCount
                        do {
                            val values = ContentValues()
                            for (i in 0 until columnCount) {
                                val srcName = cursor.getColumnName(i)
                                val dstName = columnMap[srcName]
                                if (dstName != null) {
                                    val orig = cursor.getString(i)
                                    var value: String?
                                    if (encryptor != null && encryptedColumnSet != null && encryptedColumnSet.contains(dstName)) {
                                        value = encryptor.encode(orig)
                                    } else {
                                        value = orig
                                    }
                                    values.put(dstName, value)
                                    val logArgs = arrayOf<Any?>(srcName, orig, dstName, value)
                                }
                            }
                            if (values.size() > 0) {
                                // An insert result of -1 makes Assert.fail throw, which stops the
                                // copy at that row; rows already inserted stay, and the cursor is
                                // still closed in finally.
                                if (db.insert(toTable, null, values) == -1L) {
                                    Assert.fail("insert failed")
                                    throw SQLiteException()
                                }
                            }
                        } while (cursor.moveToNext())
                    }
                } finally {
                    cursor?.close()
                }
            }

            /**
             * Returns a copy of selectionArgs in which arguments bound to columns in
             * encryptedColumnSet are passed through encryptor.encode. The selection is split on
             * AND or OR, with the (?i) flag making both case-insensitive. Each clause that ends in
             * an operator followed by ? consumes the next argument in order. For "name = ? AND
             * (age > ?)" with set {name}, argument 0 is encoded and argument 1 is kept; the input
             * array is not changed.
             */
            fun decryptSelectionArgs(encryptor: ValueCodec, encryptedColumnSet: Set<String>, selection: String, selectionArgs: Array<String>): Array<String> {
                val nameValueList = selection.split("(?i) AND | OR ".toRegex())
                for (col in encryptedColumnSet) {

                }
                val retargs = selectionArgs.clone()
                var argIndex = 0
                for (nv in nameValueList) {
                    // Removing whitespace and parentheses turns "(name = ?)" into name=?, so the
                    // column is everything before the operator.
                    val tokens = nv.replace("\\s+|[()]".toRegex(), "")
                    var opLen = 2
                    var take = false
                    // Three-character operators are tested before =?, otherwise name==? would also
                    // match =? and leave a trailing = in the column name.
                    if (tokens.endsWith("==?") || tokens.endsWith("<>?") || tokens.endsWith("!=?") || tokens.endsWith("<=?") || tokens.endsWith(">=?")) {
                        opLen = 3
                        take = true
                    } else if (tokens.endsWith("=?") || tokens.endsWith(">?") || tokens.endsWith("<?")) {
                        take = true
                    }
                    if (take) {
                        val colName = tokens.substring(0, tokens.length - opLen)
                        // The bounds check keeps a selection with more placeholders than arguments
                        // from indexing past the array.
                        if (encryptedColumnSet.contains(colName) && argIndex < retargs.size) {
                            retargs[argIndex] = encryptor.encode(retargs[argIndex])
                        }
                        argIndex++
                    }
                }
                return retargs
            }

            /**
             * Calls process at least once and stops when nextInput returns null or after n calls,
             * returning the last result. With n = 3 and inputs that never become null, the
             * pre-decrement in the condition allows exactly three calls; any n of 1 or less gives
             * one call.
             */
            fun <TInput, TResult, TException : Throwable> iterateUntilNull(n: Int, init: TInput, processor: Processor<TInput, TResult, TException>, inputter: NextInputProvider<TInput, TResult>): TResult {
                var j = n
                var o = init
                var r: TResult
                do {
                    r = processor.process(o)
                    o = inputter.nextInput(o, r)
                } while (o != null && --j > 0)
                return r
            }

            // Sizes of 0xFFFF and above are written as a separate int after the field id.
            fun writeHeader(out: Parcel, fieldId: Int, size: Int) {
                // Below the limit the size shares the int with the id, size in the high 16 bits:
                // id 2 with size 8 gives 0x00080002. The id must fit in 16 bits or it spills into
                // the size half. At or above the limit, the high half is all ones as a marker.
                if (size >= 65535) {
                    out.writeInt(fieldId or 0xFFFF0000.toInt())
                    out.writeInt(size)
                } else {
                    out.writeInt(fieldId or (size shl 16))
                }
            }
            /**
             * Writes a fixed marker int and a zero length placeholder, and returns the position
             * after them; pass that value to finishHeader once all fields are written.
             */
            @JvmStatic fun beginHeader(out: Parcel): Int {
                out.writeInt(-45243)
                out.writeInt(0)
                return out.dataPosition()
            }
            // Patches the length placeholder written by beginHeader.
            @JvmStatic fun finishHeader(parcel: Parcel, headStart: Int) {
                // The length is the number of bytes since headStart. With headStart 8 and the end
                // at 40, 32 is written at offset 4, and the position returns to 40 so writing
                // continues at the end.
                val pos = parcel.dataPosition()
                parcel.setDataPosition(headStart - 4)
                parcel.writeInt(pos - headStart)
                parcel.setDataPosition(pos)
            }
            /**
             * A boolean takes a 4-byte field holding 1 or 0.
             */
            fun writeBoolean(parcel: Parcel, fieldId: Int, value: Boolean) {
                writeHeader(parcel, fieldId, 4)
                parcel.writeInt(if (value) 1 else 0)
            }

            /**
             * A null value writes nothing, so the field is absent from the parcel, not written as
             * false.
             */
            fun writeBooleanObject(parcel: Parcel, fieldId: Int, value: Boolean?, z: Boolean) {
                if (value != null) {
                    writeHeader(parcel, fieldId, 4)
                    parcel.writeInt(if (value) 1 else 0)
                }
            }

            fun writeInt(parcel: Parcel, fieldId: Int, value: Int) {
                writeHeader(parcel, fieldId, 4)
                parcel.writeInt(value)
            }

            /**
             * Longs use a fixed 8-byte size in the packed header.
             */
            fun writeLong(parcel: Parcel, fieldId: Int, value: Long) {
                writeHeader(parcel, fieldId, 8)
                parcel.writeLong(value)
            }

            fun writeLongObject(parcel: Parcel, fieldId: Int, value: Long?, z: Boolean) {
                if (value != null) {
                    writeHeader(parcel, fieldId, 8)
                    parcel.writeLong(value)
                }
            }

            fun writeFloatObject(parcel: Parcel, fieldId: Int, value: Float?, z: Boolean) {

            }

            /**
             * A null value omits the field; otherwise an 8-byte double follows the header.
             */
            fun writeDoubleObject(parcel: Parcel, fieldId: Int, value: Double?, z: Boolean) {
                if (value != null) {
                    writeHeader(parcel, fieldId, 8)
                    parcel.writeDouble(value)
                }
            }

            /**
             * Variable-length fields always use the extended header: the id with all-ones high
             * bits, then a zero size that is overwritten with the bytes written by writeString,
             * the same back-patching that finishHeader does.
             */
            fun writeString(parcel: Parcel, fieldId: Int, value: String?, z: Boolean) {
                if (value != null) {
                    parcel.writeInt(fieldId or 0xFFFF0000.toInt())
                    parcel.writeInt(0)
                    val headStart = parcel.dataPosition()
                    parcel.writeString(value)
                    val end = parcel.dataPosition()
                    parcel.setDataPosition(headStart - 4)
                    parcel.writeInt(end - headStart)
                    parcel.setDataPosition(end)
                }
            }

            /**
             * Same back-patched layout, with the binder written as a strong reference.
             */
            fun writeBinder(parcel: Parcel, fieldId: Int, value: IBinder?, z: Boolean) {
                if (value != null) {
                    parcel.writeInt(fieldId or 0xFFFF0000.toInt())
                    parcel.writeInt(0)
                    val headStart = parcel.dataPosition()
                    parcel.writeStrongBinder(value)
                    val end = parcel.dataPosition()
                    parcel.setDataPosition(headStart - 4)
                    parcel.writeInt(end - headStart)
                    parcel.setDataPosition(end)
                }
            }

            /**
             * The Parcelable writes its own contents inline after the header, using the given
             * flags; only its byte length is recorded, no class name.
             */
            fun writeParcelable(parcel: Parcel, fieldId: Int, value: Parcelable?, parcelableFlags: Int, optional: Boolean) {
                if (value != null) {
                    parcel.writeInt(fieldId or 0xFFFF0000.toInt())
                    parcel.writeInt(0)
                    val headStart = parcel.dataPosition()
                    value.writeToParcel(parcel, parcelableFlags)
                    val end = parcel.dataPosition()
                    parcel.setDataPosition(headStart - 4)
                    parcel.writeInt(end - headStart)
                    parcel.setDataPosition(end)
                }
            }
            /**
             * Same layout, with the Bundle written by Parcel.writeBundle.
             */
            fun writeBundle(parcel: Parcel, fieldId: Int, value: Bundle?, z: Boolean) {
                if (value != null) {
                    parcel.writeInt(fieldId or 0xFFFF0000.toInt())
                    parcel.writeInt(0)
                    val headStart = parcel.dataPosition()
                    parcel.writeBundle(value)
                    val end = parcel.dataPosition()
                    parcel.setDataPosition(headStart - 4)
                    parcel.writeInt(end - headStart)
                    parcel.setDataPosition(end)
                }
            }

            /**
             * -65536 is 0xFFFF0000 as an Int, so this is the same extended header as in
             * writeString.
             */
            fun writeStringList(parcel: Parcel, fieldId: Int, value: List<String>?, z: Boolean) {
                if (value != null) {
                    parcel.writeInt(fieldId or -65536)
                    parcel.writeInt(0)
                    val start = parcel.dataPosition()
                    parcel.writeStringList(value)
                    val pos = parcel.dataPosition()
                    parcel.setDataPosition(start - 4)
                    parcel.writeInt(pos - start)
                    parcel.setDataPosition(pos)
                }
            }

            /**
             * After the header comes the element count, then for each element either 0 for null or
             * a length-prefixed nested write carrying the given flags.
             */
            fun <T : Parcelable> writeParcelableArray(parcel: Parcel, fieldId: Int, value: Array<T>?, parcelableFlags: Int, z: Boolean) {
                if (value != null) {
                    parcel.writeInt(fieldId or -65536)
                    parcel.writeInt(0)
                    val headStart = parcel.dataPosition()
                    val N = value.size
                    parcel.writeInt(N)
                    var i = 0
                    while (i < N) {
                        val parcelable = value[i]
                        if (parcelable == null) {
                            parcel.writeInt(0)
                        } else {
                            writeNestedParcelable(parcel, parcelable, parcelableFlags)
                        }
                        i++
                    }
                    val end = parcel.dataPosition()
                    val writeSize = end - headStart
                    parcel.setDataPosition(headStart - 4)
                    parcel.writeInt(writeSize)
                    parcel.setDataPosition(end)
                }
            }

            /**
             * Same layout as the array writer, but elements are always written with flags 0.
             */
            fun <T : Parcelable> writeParcelableList(parcel: Parcel, fieldId: Int, value: List<T>?) {
                if (value != null) {
                    parcel.writeInt(fieldId or -65536)
                    parcel.writeInt(0)
                    val start = parcel.dataPosition()
                    val size = value.size
                    parcel.writeInt(size)
                    for (parcelable in value) {
                        if (parcelable == null) {
                            parcel.writeInt(0)
                        } else {
                            writeNestedParcelable(parcel, parcelable, 0)
                        }
                    }
                    val pos = parcel.dataPosition()
                    parcel.setDataPosition(start - 4)
                    parcel.writeInt(pos - start)
                    parcel.setDataPosition(pos)
                }
            }

            /**
             * Writes a placeholder int, lets the element write itself, then overwrites the
             * placeholder with the element's byte length. A null element fails at the !! here, so
             * callers write 0 for nulls instead of calling it.
             */
            private fun <T : Parcelable?> writeNestedParcelable(parcel: Parcel, parcelable: T, parcelableFlags: Int) {
                val pos = parcel.dataPosition()
                parcel.writeInt(1)
                val startPos = parcel.dataPosition()
                parcelable!!.writeToParcel(parcel, parcelableFlags)
                val endPos = parcel.dataPosition()
                parcel.setDataPosition(pos)
                parcel.writeInt(endPos - startPos)
                parcel.setDataPosition(endPos)
            }

            /**
             * A null array counts as empty and returns false. Each element matches by identity
             * first, so a null target matches a null element, then by equals.
             */
            fun <T> contains(arr: Array<T>?, target: T): Boolean {
                val len = arr?.size ?:0
                var ix = 0
                while (true) {
                    if (ix < len) {
                        val t = arr!![ix]
                        if (t === target) {
                            break
                        }
                        if (t != null && t == target) {
                            break
                        }
                        ix++
                    } else {
                        ix = -1
                        break
                    }
                }
                return if (ix >= 0) true else false
            }

            // Joins only the first two arrays.
            fun <T> concatArrays(vararg args: Array<T>): Array<T> {
                // Fewer than two arrays throws an index exception. The result keeps the runtime
                // array type of the first: [a, b] and [c] give [a, b, c].
                var len = 0
                for (i in 0 until 2) {
                    len += args[i].size
                }
                val r = Arrays.copyOf(args[0], len)
                val offset = args[0].size
                for (i in 1 until 2) {
                    System.arraycopy(args[1], 0, r, offset, args[1].size)
                }
                return r
            }

            /**
             * Returns an immutable list holding exactly the one element.
             */
            @Deprecated("")
            fun <T> singletonListOf(`object`: T): List<T> {
                return Collections.singletonList(`object`)
            }

            /**
             * The list is a read-only wrapper over the argument array; set, add and remove throw
             * UnsupportedOperationException.
             */
            @Deprecated("")
            fun <T> toUnmodifiableList(vararg array: T): List<T> {
                return Collections.unmodifiableList(Arrays.asList(*array))
            }

            /**
             * Returns null instead of failing when the RuntimeVersion class cannot be loaded at
             * runtime.
             */
            @JvmStatic fun getOptionalString(): String? {
                var string: String? = null
                try {
                    string = RuntimeVersion.CURRENT.toString()
                } catch (e: NoClassDefFoundError) {
                }
                return string
            }

            /**
             * The match is case-sensitive, so "post" returns false; only these five methods return
             * true.
             */
            fun isBodyMethod(method: String): Boolean {
                return method == "POST" || method == "PUT" || method == "PATCH" || method == "PROPPATCH" || method == "REPORT"
            }
        }

    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ResultReceiver> = object : Parcelable.Creator<ResultReceiver> {
            override fun createFromParcel(parcel: Parcel): ResultReceiver {
                return ResultReceiver(parcel)
            }

            // Array slots start out null, as Parcel expects before it fills them.
            override fun newArray(size: Int): Array<ResultReceiver?> {
                return arrayOfNulls(size)
            }
        }
    }
}
