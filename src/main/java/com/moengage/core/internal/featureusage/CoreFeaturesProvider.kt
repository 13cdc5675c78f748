/*
 * Records which source the SDK's initialisation config came from as a feature-usage entry for one
 * SDK instance, logging and swallowing any failure.
 */
package com.moengage.core.internal.featureusage

import android.content.Context
import com.moengage.core.LogLevel
import com.moengage.core.internal.model.SdkInstance

class CoreFeaturesProvider(
    private val context: Context,
    private val sdkInstance: SdkInstance
) {
    private val tag = "Core_CoreFeaturesProvider"

    fun trackInitialisationConfigUsage() {
        try {
            sdkInstance.logger.log { "$tag trackInitialisationConfigUsage(): " }
            // The source name is lowercased before it is stored, and addUsageInfo only queues the
            // map update on the task handler.
            FeaturesUsageTracker.getInstance(context, sdkInstance)
                .addUsageInfo(mapOf("initialisationConfigSource" to sdkInstance.initConfig.source.name.lowercase()))
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag trackInitialisationConfigUsage(): " }
        }
    }

}
