/*
 * Finds the storage roots mounted on the device and reports each one's mount state. getVolumes
 * gathers candidate directories from vold.fstab, /proc/mounts, the primary external storage
 * directory and the app's external files directories. It wraps each in a MountedVolume with a
 * canonical path, drops duplicates through path-based equality, then drops any volume lying inside
 * another. State comes from StorageManager on Android N and later, and before N from a reflective
 * call on the mount service reached through ServiceManager; a failure reads as MEDIA_REMOVED.
 */
package app.scan

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.os.Environment
import android.os.IBinder
import android.os.storage.StorageManager
import android.os.storage.StorageVolume

import com.telteno.common.FileUtility

import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.IOException
import java.util.StringTokenizer

class MountedVolume private constructor(private val context: Context, path: File) : Comparable<MountedVolume> {
    val path: File
    private var parent: MountedVolume? = null
    private var children: List<MountedVolume>? = null
    private val fileUtility: FileUtility?
    private val storageManager: StorageManager?
    private val storageVolume: StorageVolume?
    private val state: String
        /**
         * Picks its source by which fields init filled. On N and later getStorageVolume can give
         * null for a path on no volume; fileUtility is then null too, so the result is
         * MEDIA_REMOVED.
         */
        @TargetApi(Build.VERSION_CODES.N)
        get() = if (storageManager != null && storageVolume != null) {
            storageVolume.state
        }
        else if (fileUtility != null) {
            try {
                val mountService = fileUtility.mountService
                val path = path.toString()
                // The interface and its getVolumeState method are looked up by name and called
                // with the canonical path string; a null or non-String result throws and lands in
                // the catch below.
                val mountServiceClass = Class.forName("android.os.storage.IMountService")
                val volumeState = mountServiceClass.getMethod("getVolumeState", String::class.java)
                val invoked = volumeState.invoke(mountService, path)

                invoked as String
            }
            catch (ex: IllegalArgumentException) {
                Environment.MEDIA_REMOVED
            }
            catch (ex: Exception) {
                Environment.MEDIA_REMOVED
            }
        }
        else {
            Environment.MEDIA_REMOVED
        }

    init {
        // Canonicalized before any lookup, so the StorageVolume query, equality and the prefix
        // test in removeNestedVolumes all see resolved links.
        this.path = canonicalFile(path)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            storageManager = context.getSystemService(StorageManager::class.java)
            storageVolume = storageManager.getStorageVolume(this.path)

            fileUtility = null
        }
        else {
            // Before N, the binder registered under the name mount is fetched reflectively and
            // wrapped in FileUtility, which the state getter uses to reach the mount service.
            val serviceManagerClass = Class.forName("android.os.ServiceManager")
            val getService = serviceManagerClass.getMethod("getService", String::class.java)
            val service = getService.invoke(serviceManagerClass, "mount") as IBinder

            fileUtility = if (service != null) FileUtility(service) else null
            storageManager = null
            storageVolume = null
        }
    }

    override fun compareTo(other: MountedVolume): Int {
        return path.compareTo(other.path)
    }

    override fun equals(other: Any?): Boolean {
        return other === this || (other is MountedVolume && this.path == other.path)
    }

    override fun hashCode(): Int {
        return path.hashCode()
    }

    companion object {
        @JvmStatic
        fun getVolumes(context: Context): List<MountedVolume> {
            val volumes = ArrayList<MountedVolume>()
            val vold = File("/etc/vold.fstab")

            // Each source is read only if the file exists and is readable; the parsers also
            // swallow their own read errors and return what they collected.
            if (vold.exists() && vold.canRead()) {
                volumes.addAll(MountedVolume.readVoldFstab(context))
            }

            val mounts = File("/proc/mounts")

            if (mounts.exists() && mounts.canRead()) {
                volumes.addAll(readMountsVolumes(context, "/proc/mounts"))
            }

            volumes.add(MountedVolume(context, Environment.getExternalStorageDirectory()))
            volumes.addAll(getExternalVolumes(context))

            // The HashSet merges candidates with equal canonical paths; the order of the resulting
            // list is not defined.
            val result = ArrayList(HashSet(volumes))

            removeNestedVolumes(result)

            for (v in result) {
                arrayOf<Any?>(v.path.toString(), v.state)
            }

            return result
        }

        private fun getExternalVolumes(context: Context): List<MountedVolume> {
            val result = ArrayList<MountedVolume>()

            // getExternalFilesDirs may hold null entries for storage that is unavailable;
            // findMountRoot returns null for them and they are skipped.
            for (file in context.getExternalFilesDirs(null)) {
                val path = findMountRoot(file)

                if (path != null) {
                    result.add(MountedVolume(context, path))
                }
            }

            return result
        }

        /**
         * Climbs while the parent reports the same totalSpace, treating equal size as one
         * filesystem. Example: /storage/sdcard1/Android/data/pkg/files at 32 GB stops at
         * /storage/sdcard1 when /storage reports another total. At the root parentFile is null,
         * and -1 never equals a real size.
         */
        private fun findMountRoot(path: File?): File? {
            if (path == null)
                return null

            val size = path.totalSpace
            var parent: File = path

            while ((parent.parentFile?.totalSpace ?: -1) == size) {
                parent = parent.parentFile
            }

            return parent
        }

        private fun removeNestedVolumes(result: ArrayList<MountedVolume>) {
            val iterator = result.iterator()

            while (iterator.hasNext()) {
                val next = iterator.next()
                var curr = next.path.toString()

                // A trailing slash goes on both sides so /mnt/sdcard2 is not taken as lying inside
                // /mnt/sdcard.
                if (!curr.endsWith("/"))
                    curr += "/"

                for (volume in result) {
                    var r = volume.path.toString()

                    if (!r.endsWith("/"))
                        r += "/"

                    // An entry is removed when another entry's path is a proper prefix of its own;
                    // the break ends the inner loop right after the removal.
                    if (curr != r && curr.startsWith(r)) {
                        iterator.remove()
                        break
                    }
                }
            }
        }

        /**
         * Reads dev_mount lines, skipping empty and # lines. The second token is discarded, the
         * third kept in label, the fourth in mountPoint, and a line counts only when a fifth token
         * follows. If mountPoint is auto or a number the third token is used instead, so dev_mount
         * sdcard /mnt/sdcard auto /devices/x gives /mnt/sdcard.
         */
        private fun readVoldFstab(context: Context): ArrayList<MountedVolume> {
            val volumes = ArrayList<MountedVolume>()

            try {
                FileReader("/etc/vold.fstab").use { reader ->
                    BufferedReader(reader).use { bufferReader ->
                        while (true) {
                            val line = bufferReader.readLine() ?: break

                            if (line.length > 0 && line[0] != '#') {
                                val tokenizer = StringTokenizer(line)

                                if (tokenizer.nextToken() == "dev_mount" && tokenizer.hasMoreTokens()) {
                                    tokenizer.nextToken()

                                    if (tokenizer.hasMoreTokens()) {
                                        val label = tokenizer.nextToken()
                                        var mountPoint: String

                                        if (tokenizer.hasMoreTokens()) {
                                            mountPoint = tokenizer.nextToken()

                                            if (tokenizer.hasMoreTokens()) {
                                                if (mountPoint == "auto") {
                                                    mountPoint = label
                                                }
                                                else {
                                                    try {
                                                        mountPoint.toInt()
                                                        mountPoint = label
                                                    }
                                                    catch (ex: NumberFormatException) {
                                                        // Use the original string
                                                    }
                                                }

                                                var file: File

                                                // Cuts one character at a time and adds the longest
                                                // prefix that exists, so /mnt/sdcard/extra with only
                                                // /mnt/sdcard present yields /mnt/sdcard; nothing is
                                                // added if no prefix exists.
                                                loop@ for (i in mountPoint.length downTo 1) {
                                                    file = File(mountPoint.substring(0, i))

                                                    if (file.exists()) {
                                                        volumes.add(MountedVolume(context, file))
                                                        break@loop
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            catch (ex: Exception) {

            }

            // An exception ends parsing, but the volumes found before it are still returned.
            return volumes
        }

        private fun readMountsVolumes(context: Context, fileName: String): ArrayList<MountedVolume> {
            val devices = readVoldDevicePaths(fileName)
            val volumes = ArrayList<MountedVolume>()

            for (device in devices) {
                if (device.exists()) {
                    var parent: File? = device

                    // Walks from the mount point up toward /mnt and keeps the first directory
                    // whose state is MEDIA_MOUNTED; nothing is added once /mnt or the root is
                    // passed.
                    while (parent != null && parent.absolutePath != "/mnt") {
                        val volume = MountedVolume(context, parent)
                        val state = volume.state

                        if (state == Environment.MEDIA_MOUNTED) {
                            volumes.add(volume)
                            break
                        }

                        parent = parent.parentFile
                    }
                }
            }

            return volumes
        }

        /**
         * Keeps /proc/mounts lines whose device starts with /dev/block/vold or /dev/fuse and
         * returns each one's second field, the mount point; /dev/fuse /storage/emulated fuse rw 0
         * 0 yields /storage/emulated.
         */
        private fun readVoldDevicePaths(fileName: String): ArrayList<File> {
            val result = ArrayList<File>()

            try {
                FileReader(fileName).use { reader ->
                    BufferedReader(reader).use { bufferReader ->
                        while (true) {
                            val line = bufferReader.readLine() ?: break

                            if (line.startsWith("/dev/block/vold") || line.startsWith("/dev/fuse")) {
                                val tokenizer = StringTokenizer(line)
                                val count = tokenizer.countTokens()

                                // count > 1 guarantees the second token exists; single-token lines
                                // are skipped.
                                if (count > 1) {
                                    try {
                                        tokenizer.nextToken()
                                        val token1 = tokenizer.nextToken()

                                        result.add(File(token1))
                                    }
                                    catch (ex: NoSuchElementException) {
                                        // Do nothing if no more tokens
                                    }
                                }
                            }
                        }
                    }
                }
            }
            catch (ex: IOException) {}

            // A read error ends the scan and returns the paths gathered so far.
            return result
        }

        /**
         * Resolves links and relative segments; on IOException the path is kept as given, so
         * equality then compares the unresolved path.
         */
        private fun canonicalFile(path: File): File {
            var result: File

            try {
                result = File(path.canonicalPath)
            }
            catch (ex: IOException) {
                result = path
            }

            return result
        }
    }
}
