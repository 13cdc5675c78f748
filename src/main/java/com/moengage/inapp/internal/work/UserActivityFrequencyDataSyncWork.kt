/*
 * WorkManager worker that uploads frequency-capping user activity data for one SDK instance. It
 * resolves the instance from the input data, then gets its in-app repository and checks that
 * frequency capping settings exist. Next it reads the stored device-level data, turns it into JSON
 * for the current user, and syncs only when that JSON says a sync is needed. Every exit path
 * returns Result.success(), including missing input, a disabled feature and thrown errors, so
 * WorkManager never retries this work.
 */
package com.moengage.inapp.internal.work

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.moengage.core.LogLevel
import com.moengage.core.internal.SdkInstanceManager
import com.moengage.core.internal.logger.Logger
import com.moengage.inapp.internal.InAppInstanceProvider
import com.moengage.inapp.internal.shouldSyncFrequencyCappingData
import com.moengage.inapp.internal.toCurrentUserFrequencyDataAsJson

/**
 * This work class is responsible to sync frequency capping user activity data to server
 */
class UserActivityFrequencyDataSyncWork(
    context: Context,
    private val parameters: WorkerParameters
) : Worker(context, parameters) {

    private val tag = "InApp_9.9.1_UserActivityFrequencyDataSyncWork"

    override fun doWork(): Result {
        try {
            Logger.print { "$tag doWork() : will sync frequency capping user activity data" }
            // The enqueuing code must put the instance id under "moe_app_id"; without it the work
            // ends at once.
            val instanceId = parameters.inputData.getString("moe_app_id")

            if (instanceId == null) {
                Logger.print(LogLevel.ERROR) { "$tag doWork() : Cannot sync, instance id not found, aborting" }
                return Result.success()
            }

            // An instance that is not initialised in this process ends the work without a sync.
            val sdkInstance = SdkInstanceManager.getInstanceForAppId(instanceId)
            if (sdkInstance == null) {
                Logger.print(LogLevel.ERROR) { "$tag doWork() : Cannot sync, instance $instanceId not initialised, aborting" }
                return Result.success()
            }
            val repository = InAppInstanceProvider.getRepositoryForInstance(applicationContext, sdkInstance)

            // Null settings mean frequency capping is off for this instance, so nothing is read or
            // sent.
            if (repository.frequencyCappingSettings == null) {
                sdkInstance.logger.log { "$tag doWork(): Frequency capping settings disabled" }
                return Result.success()
            }

            val storedData = repository.fetchStoredFrequencyCappingDeviceLevelData()

            val data =
                toCurrentUserFrequencyDataAsJson(applicationContext, sdkInstance, storedData)

            // Stops when the built JSON holds nothing that needs syncing, which avoids an empty
            // network call.
            if (data.shouldSyncFrequencyCappingData().not()) {
                sdkInstance.logger.log { "$tag doWork(): Frequency capping settings disabled or no data to sync, aborting sync" }
                return Result.success()
            }

            repository.syncDeviceLevelFrequencyData(applicationContext, data)

            sdkInstance.logger.log { "$tag doWork(): Sync completed successfully." }

            return Result.success()
        } catch (th: Throwable) {
            Logger.print(LogLevel.ERROR, th) { "$tag doWork(): " }
            return Result.success()
        }
    }
}
