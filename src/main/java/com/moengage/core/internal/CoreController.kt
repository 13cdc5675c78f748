/*
 * Handles one SDK instance's app lifecycle and its remote config. A per-instance activity callback
 * counts started activities. The first start calls onAppOpen, which queues a config sync, passes
 * the app open to the session handler and notifies foreground observers. The last stop calls
 * onAppClose, which tells the session handler the app went to background, clears the
 * first-app-open flag and notifies background observers. A sync fetches only when the stored last
 * sync time is older than the interval. It then parses, applies and stores the result before
 * re-evaluating the operation blockers and the identity handling.
 */
package com.moengage.core.internal

import android.app.Activity
import android.app.Application
import android.content.Context
import android.net.Uri
import android.os.Bundle
import com.moengage.analytics.internal.SessionHandler
import com.moengage.core.LogLevel
import com.moengage.core.internal.campaignscore.CampaignsCoreManager
import com.moengage.core.internal.data.userattributes.UserIdentityHandler
import com.moengage.core.internal.executor.Job
import com.moengage.core.internal.model.ResultSuccess
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.meta.IntentMetaData
import com.moengage.core.internal.model.remoteconfig.RemoteConfig
import com.moengage.core.internal.notifier.Notifier
import com.moengage.core.internal.state.getSdkOperationBlockerManager
import com.moengage.core.internal.storage.StorageProvider
import com.moengage.core.internal.utils.currentMillis
import com.moengage.core.internal.utils.payloadParserJsonSerializer

/**
 * Runs an instance's own work: its activity callbacks (foreground and background), the remote
 * config sync and the operation blockers that follow from it.
 */
internal class CoreController(private val sdkInstance: SdkInstance) {

    private val tag = "Core_CoreController"

    /**
     * A non-null value means callbacks are registered, which makes repeat registration a no-op and
     * lets removal reset the state.
     */
    private var lifecycleCallbacks: Application.ActivityLifecycleCallbacks? = null

    fun registerApplicationCallbacks(application: Application) {
        // The lock on the controller stops two concurrent calls from registering two callback
        // objects.
        synchronized(this) {
            if (lifecycleCallbacks != null) return
            val callbacks = InstanceLifecycleCallbacks()
            application.registerActivityLifecycleCallbacks(callbacks)
            lifecycleCallbacks = callbacks
        }
    }

    fun removeObserverCallbacks(application: Application) {
        synchronized(this) {
            // Only the callbacks this controller registered are removed. Clearing the field lets a
            // later registerApplicationCallbacks register again.
            lifecycleCallbacks?.let { application.unregisterActivityLifecycleCallbacks(it) }
            lifecycleCallbacks = null
        }
    }

    /**
     * Loads the config stored by an earlier sync, so the instance starts with what the backend
     * said last.
     */
    fun loadStoredConfig(context: Context) {
        try {
            // With no stored config, the instance keeps the config it already has.
            val stored = CoreInstanceProvider.getRepositoryForInstance(context, sdkInstance).getRemoteConfig() ?: return
            sdkInstance.remoteConfig = payloadParserJsonSerializer.decodeFromString(RemoteConfig.serializer(), stored)
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag loadStoredConfig() : " }
        }
    }

    /**
     * Fetches the remote config when more than [syncInterval] seconds passed since the last fetch.
     */
    fun syncConfig(context: Context, syncInterval: Long) {
        // The interval check and the fetch are handed to the instance's task handler as a job
        // instead of running in the caller.
        sdkInstance.taskHandler.execute(Job("SYNC_CONFIG", true) { syncConfigIfRequired(context, syncInterval) })
    }

    internal fun syncConfigIfRequired(context: Context, syncInterval: Long): Boolean {
        try {
            val repository = CoreInstanceProvider.getRepositoryForInstance(context, sdkInstance)
            // syncInterval is in seconds and the sync times are in milliseconds. With an interval
            // of 3600 and a last sync 1,800,000 ms ago, 1,800,000 < 3,600,000, so no fetch
            // happens.
            if (currentMillis() - repository.getLastConfigSyncTime() < syncInterval * 1000) {
                sdkInstance.logger.log { "$tag syncConfigIfRequired() : Config is recent." }
                return false
            }
            val result = repository.fetchRemoteConfig()
            // Any result other than success keeps the current config and the old sync time, so the
            // next call tries again.
            if (result !is ResultSuccess<*>) {
                sdkInstance.logger.log(LogLevel.WARN) { "$tag syncConfigIfRequired() : Config fetch failed." }
                return false
            }
            // The payload is parsed before it is stored or timestamped. A payload that fails to
            // parse throws into the catch, so it is neither stored nor counted as a sync.
            val configJson = result.data.toString()
            sdkInstance.remoteConfig = payloadParserJsonSerializer.decodeFromString(RemoteConfig.serializer(), configJson)
            repository.storeRemoteConfig(configJson)
            repository.storeLastConfigSyncTime(currentMillis())
            // Blockers and identity handling run only after sdkInstance.remoteConfig holds the new
            // values.
            sdkInstance.getSdkOperationBlockerManager().evaluateAndUpdateInstanceStateBlockers(context)
            UserIdentityHandler(sdkInstance).onRemoteConfigUpdate(context)
            return true
        } catch (t: Throwable) {
            // Any failure is logged and reported as false; nothing is thrown to the caller.
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag syncConfigIfRequired() : " }
        }
        return false
    }

    fun onAppOpen(context: Context, data: Uri?) {
        sdkInstance.logger.log { "$tag onAppOpen() : " }
        // Every app open asks for a sync, but a fetch happens only when the interval has passed.
        syncConfig(context, sdkInstance.remoteConfig.syncInterval)
        SessionHandler.getHandler(context, sdkInstance).onAppOpen(data)
        Notifier.onAppForeground(sdkInstance)
    }

    fun onAppClose(context: Context) {
        sdkInstance.logger.log { "$tag onAppClose() : " }
        SessionHandler.getHandler(context, sdkInstance).onAppBackground()
        // Once the app has gone to background, common storage no longer marks the next open as the
        // first.
        StorageProvider.commonStorageHelper.storeIsFirstAppOpen(context, false)
        Notifier.onAppBackground(sdkInstance)
    }

    private inner class InstanceLifecycleCallbacks : Application.ActivityLifecycleCallbacks {

        /**
         * Number of activities started and not yet stopped; the app counts as open while this is
         * above zero.
         */
        private var startedActivities = 0

        override fun onActivityStarted(activity: Activity) {
            // The post-increment compares the count from before this start, so only the step from
            // 0 to 1 opens the app. Every start, first or not, passes its intent data to campaign
            // handling.
            if (startedActivities++ == 0) onAppOpen(activity.applicationContext, activity.intent?.data)
            CampaignsCoreManager.handleIntent(activity.applicationContext, sdkInstance, IntentMetaData(activity.intent?.data))
        }

        override fun onActivityStopped(activity: Activity) {
            // The guard keeps the count from going below zero when a stop arrives without a
            // matching start. Only the step from 1 to 0 closes the app.
            if (startedActivities > 0 && --startedActivities == 0) onAppClose(activity.applicationContext)
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

        override fun onActivityResumed(activity: Activity) {}

        override fun onActivityPaused(activity: Activity) {}

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

        override fun onActivityDestroyed(activity: Activity) {}
    }
}
