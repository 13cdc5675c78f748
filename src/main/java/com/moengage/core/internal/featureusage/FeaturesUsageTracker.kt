package com.moengage.core.internal.featureusage

import android.content.Context
import com.moengage.core.LogLevel
import com.moengage.core.internal.CoreInstanceProvider
import com.moengage.core.internal.cache.CachedInstanceProvider
import com.moengage.core.internal.data.shouldTrackUsageMetaData
import com.moengage.core.internal.model.SdkInstance

/**
 * One tracker per SDK instance id; entries added during the session are held in memory until
 * getUsage persists and returns them.
 */
class FeaturesUsageTracker private constructor(
    private val sdkInstance: SdkInstance,
    private val context: Context
) {

    private val tag = "Core_FeaturesUsageTracker"

    /**
     * In memory cache for built feature usage infos.
     */
    private val usageInfos: MutableMap<String, String> = mutableMapOf()

    /**
     * Whether usage infos changed since they were last returned.
     */
    private var hasUsageInfoUpdated = false

    companion object {
        private val instanceProvider = CachedInstanceProvider<FeaturesUsageTracker>()

        fun getInstance(context: Context, sdkInstance: SdkInstance): FeaturesUsageTracker {
            // Cached by instance id, so later calls return the first tracker even if given a
            // different context.
            return instanceProvider.getOrPut(sdkInstance.instanceMeta.instanceId) {
                FeaturesUsageTracker(
                    sdkInstance = sdkInstance,
                    context = context
                )
            }
        }

        internal fun clearInstance() {
            instanceProvider.clear()
        }

        internal fun removeInstance(instanceId: String) {
            instanceProvider.removeInstance(instanceId)
        }
    }

    /**
     * Reads from storage previously cached usage infos.
     * Only reads from the storage if [currentVersion] matches the stored usage meta data sync version.
     * Resets the stored usage infos instead.
     */
    internal fun setupUsageTracker(currentVersion: Int) {
        // Runs on the instance task handler, the same queue addUsageInfo posts to, so stored
        // entries load in submission order with new additions.
        sdkInstance.taskHandler.submitRunnable {
            sdkInstance.logger.log { "$tag setupUsageTracker(): " }
            try {
                val repository = CoreInstanceProvider.getRepositoryForInstance(context, sdkInstance)
                // A sync version mismatch discards the stored entries rather than loading them
                // into memory.
                if (repository.getUsageMetaDataSyncVersion() != currentVersion) {
                    sdkInstance.logger.log { "$tag setupUsageTracker(): resetting feature usage tracking" }
                    repository.saveFeatureUsageInfo(mapOf())
                    return@submitRunnable
                }

                // NOTE: The values previously stored shall then be overridden by new values if any.
                usageInfos.putAll(repository.getFeatureUsageInfo())
            } catch (throwable: Throwable) {
                sdkInstance.logger.log(LogLevel.ERROR, throwable) { "$tag setupUsageTracker(): " }
            }
        }
    }

    /**
     * Adds usage info that is getting tracked for the current app session.
     */
    fun addUsageInfo(usageInfo: Map<String, String>) {
        // Posted to the task handler, so the entries are not visible in usageInfos until this
        // runnable has run.
        sdkInstance.taskHandler.submitRunnable {
            sdkInstance.logger.log { "$tag addUsageInfo(): $usageInfo" }
            try {
                for (info in usageInfo) {
                    val key = info.key
                    val newValue = info.value
                    // Only a new key or a changed value marks the cache dirty; re-adding an
                    // identical pair is a no-op.
                    if (usageInfos[key] != newValue) {
                        sdkInstance.logger.log(LogLevel.DEBUG) { "$tag addUsageInfo(): Adding key $key with value $newValue" }
                        // Adding a new key or updating any existing one
                        usageInfos[key] = newValue
                        hasUsageInfoUpdated = true
                    }
                }
            } catch (throwable: Throwable) {
                sdkInstance.logger.log(LogLevel.ERROR, throwable) { "$tag addUsageInfo(): " }
            }
        }
    }

    /**
     * Saves and returns the usage infos if they need to be synced, otherwise returns an empty map.
     */
    internal fun getUsage(lastSyncVersion: Int, currentVersion: Int): Map<String, String> {
        // Returns an empty map when nothing changed, when versions don't call for a sync, or on
        // any failure.
        try {
            sdkInstance.logger.log { "$tag getUsage(): " }
            // Sending usage info only if there are any updates
            if (!shouldTrackFeatureUsage(lastSyncVersion, currentVersion)) {
                sdkInstance.logger.log { "$tag getUsage(): no need to sync feature usage" }
                return mapOf()
            }

            // Save updated usage infos to storage prior to returning them
            CoreInstanceProvider.getRepositoryForInstance(context, sdkInstance)
                .saveFeatureUsageInfo(usageInfos)

            // Resets internal state
            hasUsageInfoUpdated = false
            sdkInstance.logger.log { "$tag getUsage(): Returning usage info $usageInfos" }
            // This is the live mutable cache, not a copy; later additions will show through the
            // returned map.
            return usageInfos
        } catch (throwable: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, throwable) { "$tag getUsage(): " }
        }

        return mapOf()
    }

    /**
     * Check if there are changes made in usage metrics.
     */
    internal fun shouldTrackFeatureUsage(lastSyncVersion: Int, currentVersion: Int): Boolean {
        // True if any entry changed since the last getUsage, or if the version check calls for
        // usage meta data.
        return hasUsageInfoUpdated || shouldTrackUsageMetaData(
            lastSyncVersion,
            currentVersion
        )
    }

}
