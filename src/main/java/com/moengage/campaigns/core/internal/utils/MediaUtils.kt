/*
 * Downloads remote media after rewriting its URL through the given domain configuration, then
 * either decodes it into a bitmap or writes it to a file through FileManager. Both paths open the
 * connection through getInputStream and close the stream with use. Each turns any Throwable into a
 * logged error and a null result, so callers only ever see a value or null.
 */
package com.moengage.campaigns.core.internal.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.moengage.core.LogLevel
import com.moengage.core.config.DomainConfig
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.storage.FileManager
import com.moengage.core.internal.utils.getUrlWithMappedDomain
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.URL

private const val TAG = "CAMPAIGNS_CORE_1.4.0_MediaUtils"

internal fun fetchBitmap(domainConfig: DomainConfig, url: String): Bitmap? {
    return try {
        Logger.print { "$TAG fetchBitmap(): actual url $url" }
        val mappedUrl = getUrlWithMappedDomain(domainConfig, url)
        Logger.print { "$TAG fetchBitmap(): mapped url $mappedUrl" }
        // A null stream skips the block and reaches the null return below. use closes the stream
        // even if decoding throws, and decodeStream itself returns null for data it cannot decode.
        getInputStream(mappedUrl)?.use {
            return BitmapFactory.decodeStream(it)
        }
        return null
    } catch (t: Throwable) {
        Logger.print(LogLevel.ERROR, t) { "$TAG fetchBitmap(): Image download failed: $url" }
        return null
    }
}

internal fun fetchAndSaveFile(
    context: Context,
    sdkInstance: SdkInstance,
    assetNetworkUrl: String,
    directoryName: String, // parent directory for saving asset
    filePath: String, // exact file path inside directory for saving asset
): File? {
    return try {
        Logger.print { "$TAG fetchAndSaveFile(): actual url $assetNetworkUrl" }

        val mappedUrl =
            getUrlWithMappedDomain(
                sdkInstance.initConfig.networkRequestConfig.domainConfig,
                assetNetworkUrl,
            )

        Logger.print { "$TAG fetchAndSaveFile(): mapped url $mappedUrl" }

        // Whatever saveFile returns becomes the function's result. A null stream makes the whole
        // expression null.
        getInputStream(mappedUrl)?.use { inputStream ->
            FileManager(context, sdkInstance).saveFile(directoryName, filePath, inputStream)
        }
    } catch (t: Throwable) {
        Logger.print(LogLevel.ERROR, t) {
            "$TAG fetchAndSaveFile(): asset download or saved failed: $assetNetworkUrl"
        }
        null
    }
}

/**
 * Errors from parsing or opening the URL are not caught here, so they propagate to the caller.
 * Both callers in this file catch Throwable.
 */
@Throws(IOException::class)
internal fun getInputStream(url: String): InputStream? {
    val unencodedUrl = URL(url)
    return unencodedUrl.openStream()
}
