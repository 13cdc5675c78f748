package com.moengage.core.internal.storage

import android.content.Context
import com.moengage.core.LogLevel
import com.moengage.core.internal.model.SdkInstance
import java.io.File
import java.io.InputStream

/**
 * Files of one SDK instance, kept under the app's private files directory.
 */
internal class FileManager(context: Context, private val sdkInstance: SdkInstance) {

    private val tag = "Core_FileManager"
    /**
     * Keyed by instance id, so the files of different instances stay apart.
     */
    private val basePath = File(context.filesDir, "core_files/${sdkInstance.instanceMeta.instanceId}")

    /**
     * Writes the stream to [fileName] inside [directoryName]; returns the file, or null on failure.
     */
    fun saveFile(directoryName: String, fileName: String, inputStream: InputStream): File? {
        return try {
            val file = File(File(basePath, directoryName), fileName)
            // The result of mkdirs is unchecked; a failure surfaces from outputStream() and gives
            // null.
            file.parentFile?.mkdirs()
            // Only the file stream is closed here; the caller still owns inputStream.
            file.outputStream().use { inputStream.copyTo(it) }
            file
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag saveFile() : $directoryName/$fileName" }
            null
        }
    }
}
