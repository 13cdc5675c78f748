package com.moengage.inapp.internal

import android.content.Context
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.moengage.core.LogLevel
import com.moengage.core.internal.executor.Job
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.notifier.state.UserStateData
import com.moengage.inapp.internal.model.SyncType
import com.moengage.inapp.internal.model.enums.UserFrequencyCappingActivitySyncType
import com.moengage.inapp.internal.work.UserActivityFrequencyDataSyncWork

/**
 * Runs the in-app work of an instance: the meta sync on app open, identity change, logout and test
 * in-app session, and the sync of the frequency-capping data that follows.
 */
internal class InAppController(private val sdkInstance: SdkInstance) {

    private val tag = "InApp_9.9.1_InAppController"

    val metaSyncManager = MetaSyncManager(sdkInstance)

    fun onAppOpen(context: Context) {
        sdkInstance.logger.log { "$tag onAppOpen() : " }
        // Queued on the instance's task handler, so app open does not wait for the sync.
        sdkInstance.taskHandler.submit(Job("INAPP_META_SYNC_APP_OPEN", true) { syncInAppMeta(context, SyncType.APP_OPEN) })
    }

    /** Syncs the meta on the calling thread when the sync interval says so. */
    fun syncInAppMeta(context: Context, syncType: SyncType) {
        // MetaSyncManager decides whether a request goes out. Success leads on to the
        // frequency-data sync; failure only logs.
        metaSyncManager.syncMeta(
            context,
            syncType,
            onMetaSyncSuccess = ::onMetaSyncSuccess,
            onMetaSyncFailed = ::onMetaSyncFailed,
        )
    }

    /** An identity change: the meta is synced at once for the new identifiers when they changed. */
    fun onUserStateChange(context: Context, data: UserStateData) {
        sdkInstance.logger.log { "$tag onUserStateChange() : $data" }
        // Runs on the calling thread, unlike onAppOpen.
        metaSyncManager.syncMeta(context, SyncType.IMMEDIATE, data, ::onMetaSyncSuccess, ::onMetaSyncFailed)
    }

    /**
     * Logout started: the user's frequency data is sent while the user is still current, then the
     * user's in-app data is cleared and the next sync is forced.
     */
    fun onLogout(context: Context) {
        sdkInstance.logger.log { "$tag onLogout() : " }
        // Must stay before clearData. clearData removes the frequency-capping settings, and
        // without them syncFrequencyCappingData returns early.
        syncFrequencyCappingData(context, UserFrequencyCappingActivitySyncType.ON_LOGOUT)
        InAppInstanceProvider.getRepositoryForInstance(context, sdkInstance).clearData()
        // The handler keeps its own copy of the triggered campaigns, so it is cleared as well.
        InAppInstanceProvider.getTriggeredInAppHandlerInstance(context, sdkInstance).onLogout()
        metaSyncManager.resetMetaSyncStatus()
    }

    /** Logout completed: the meta is synced for the new user. */
    fun onLogoutComplete(context: Context, data: UserStateData) {
        sdkInstance.logger.log { "$tag onLogoutComplete() : $data" }
        syncInAppMeta(context, SyncType.LOGOUT)
    }

    /** A stored test in-app session gets its test campaign with the next meta sync. */
    fun handleTestInAppSession(context: Context) {
        val testInAppMeta = InAppInstanceProvider.getRepositoryForInstance(context, sdkInstance).testInAppMetaData
        sdkInstance.logger.log { "$tag handleTestInAppSession() : $testInAppMeta" }
        // With no stored session there is no test campaign to fetch, so no sync is attempted.
        if (testInAppMeta == null) return
        syncInAppMeta(context, SyncType.TEST_INAPP)
    }

    private fun onMetaSyncSuccess(context: Context) {
        sdkInstance.logger.log { "$tag onMetaSyncSuccess() : " }
        // Every successful meta sync also schedules the frequency-data upload.
        syncFrequencyCappingData(context, UserFrequencyCappingActivitySyncType.SCHEDULED)
    }

    private fun onMetaSyncFailed(context: Context) {
        // No retry is scheduled on failure.
        sdkInstance.logger.log(LogLevel.WARN) { "$tag onMetaSyncFailed() : " }
    }

    /**
     * With frequency capping on and counts to send: on logout the data is sent at once, otherwise
     * [UserActivityFrequencyDataSyncWork] is scheduled to send it.
     */
    private fun syncFrequencyCappingData(context: Context, syncType: UserFrequencyCappingActivitySyncType) {
        // Any error, including network and WorkManager errors, is logged and swallowed, so the
        // caller's flow goes on.
        try {
            val repository = InAppInstanceProvider.getRepositoryForInstance(context, sdkInstance)
            // Null settings mean frequency capping is off, so nothing is sent.
            if (repository.frequencyCappingSettings == null) return
            val data = toCurrentUserFrequencyDataAsJson(
                context,
                sdkInstance,
                repository.fetchStoredFrequencyCappingDeviceLevelData()
            )
            // If every count is zero there is nothing to report.
            if (!data.shouldSyncFrequencyCappingData()) return
            sdkInstance.logger.log { "$tag syncFrequencyCappingData() : $syncType" }
            when (syncType) {
                // Sent on the calling thread. Failures throw and land in the catch below.
                UserFrequencyCappingActivitySyncType.ON_LOGOUT -> repository.syncDeviceLevelFrequencyData(context, data)
                UserFrequencyCappingActivitySyncType.SCHEDULED -> {
                    // The worker receives only the instance id, under "moe_app_id".
                    val request = OneTimeWorkRequest.Builder(UserActivityFrequencyDataSyncWork::class.java)
                        .setInputData(Data.Builder().putString("moe_app_id", sdkInstance.instanceMeta.instanceId).build())
                        .build()
                    // There is one unique work per instance. REPLACE cancels any pending or
                    // running work of that name and queues this one, so repeated syncs collapse
                    // into one.
                    WorkManager.getInstance(context).enqueueUniqueWork(
                        "INAPP_FREQUENCY_DATA_SYNC_${sdkInstance.instanceMeta.instanceId}",
                        ExistingWorkPolicy.REPLACE,
                        request
                    )
                }
            }
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag syncFrequencyCappingData() : " }
        }
    }
}
