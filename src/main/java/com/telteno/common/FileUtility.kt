/*
 * Wraps a binder in a mount-service interface and offers two static file helpers. The
 * mount-service handle is built once in the constructor through reflection. The companion helpers
 * need no instance: one deletes a file or directory tree and reports whether the top-level entry
 * was removed, and the other checks whether a private app file can be opened for appending.
 */
package com.telteno.common

import android.content.Context
import android.os.IBinder
import android.os.IInterface
import com.telteno.ms.engine.MobileSecurityApplication
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException

class FileUtility(service: IBinder) {
    open class SourceNotReadableException : RuntimeException()

    open class TargetNotWriteableException : RuntimeException()

    val mountService: IInterface

    init {
        // The stub class is looked up by name at runtime, so if the class or its asInterface
        // method cannot be found, the constructor throws.
        val stubClass = Class.forName("android.os.storage.IMountService\$Stub")
        val asInterface = stubClass.getMethod("asInterface", IBinder::class.java)
        mountService = asInterface.invoke(stubClass, service) as IInterface
    }

    companion object {
        @JvmStatic
        fun deleteRecursive(file: File): Boolean {
            // The result is false when the path does not exist, or when it is neither a directory
            // nor a regular file.
            if (file.exists()) {
                if (file.isDirectory) {
                    for (child in file.listFiles()) {
                        // Child results are ignored. If any child survives, File.delete on the
                        // non-empty directory below fails and the method returns false.
                        deleteRecursive(child)
                    }
                    if (!file.delete()) {
                        return false
                    }
                    return true
                }
                else if (file.isFile) {
                    if (!file.delete()) {
                        return false
                    }
                    return true
                }
            }

            return false
        }

        @JvmStatic
        fun canCreateFile(fileName: String): Boolean {
            try {
                // MODE_APPEND leaves any existing content intact, and a missing file is created
                // empty. The stream is closed at once, so true means that both the open and the
                // close succeeded.
                MobileSecurityApplication.getInstance().openFileOutput(fileName, Context.MODE_APPEND or Context.MODE_PRIVATE).close()
                return true
            } catch (e: FileNotFoundException) {
                // The file could not be opened for writing
            } catch (e: IOException) {
                // The file could not be closed
            }

            return false
        }
    }
}
