/*
 * Collects an instance's stored data points into JSON batches and sends the stored batches to the
 * backend one at a time. Batching and sending run together as one single-instance job on the
 * instance's task handler. That job is started for every instance when the app goes to the
 * background, or by callers passing their own trigger point. A batch holds the data points, a meta
 * block built from the session, integrations and feature usage, the user identifiers and the
 * device id. The trigger point is added to the meta only when the batch is sent. initialise must
 * run before background syncs start.
 */
package com.moengage.core.internal.data.reports

import android.content.Context
import com.moengage.analytics.internal.SessionHandler
import com.moengage.core.LogLevel
import com.moengage.core.internal.CoreInstanceProvider
import com.moengage.core.internal.SdkInstanceManager
import com.moengage.core.internal.data.getIdentityJson
import com.moengage.core.internal.executor.Job
import com.moengage.core.internal.featureusage.FeaturesUsageTracker
import com.moengage.core.internal.integrations.MoEIntegrationHelper
import com.moengage.core.internal.lifecycle.LifecycleManager
import com.moengage.core.internal.listeners.AppBackgroundListenerInternal
import com.moengage.core.internal.model.ResultSuccess
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.data.BatchSession
import com.moengage.core.internal.model.data.BatchSource
import com.moengage.core.internal.model.data.ReportSyncMeta
import com.moengage.core.internal.state.isOperational
import com.moengage.core.internal.utils.CoreUtils
import com.moengage.core.internal.utils.currentMillis
import com.moengage.core.internal.utils.defaultJsonSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject

/**
 * Batches the tracked data of an instance and sends the batches to the backend, oldest first.
 */
internal object ReportsManager : AppBackgroundListenerInternal {

    private const val tag = "Core_ReportsManager"

    /**
     * Limits both the data points per batch and the batches read per pass in syncData.
     */
    private const val BATCH_SIZE = 100

    /**
     * Fixed tag of the single-instance job: while one such job is queued or running, the task
     * handler drops new requests.
     */
    private const val TAG_BATCH_AND_SYNC = "BATCH_AND_SYNC_DATA"

    /**
     * Starts syncing every instance's data when the app goes to the background.
     */
    fun initialise() {
        LifecycleManager.addBackgroundListener(this)
    }

    fun deInitialise(context: Context) {
        LifecycleManager.removeBackgroundListener(this)
    }

    override fun onAppBackground(context: Context) {
        // Each instance gets its own job on its own task handler, with batching turned on.
        for (sdkInstance in SdkInstanceManager.getAllInstances().values) {
            createBatchAndAsyncServerSync(context, sdkInstance, ReportSyncTriggerPoint.APP_BACKGROUND, true)
        }
    }

    /**
     * Moves the pending data points into batches.
     */
    fun batchData(context: Context, sdkInstance: SdkInstance) {
        try {
            val repository = CoreInstanceProvider.getRepositoryForInstance(context, sdkInstance)
            // Numbers the batches made in this call only, starting at 1, so numbering restarts
            // with each call.
            var batchNumber = 0L
            // Each pass takes at most BATCH_SIZE points, writes one batch, then deletes those
            // points so the next pass reads new ones. The loop ends when no points remain.
            while (true) {
                val dataPoints = repository.getDataPoints(BATCH_SIZE)
                if (dataPoints.isEmpty()) return
                val currentVersion = CoreUtils.getSdkVersion()
                val session = SessionHandler.getHandler(context, sdkInstance).session
                // source has zero or one entry, depending on whether the session has a source;
                // session is null when there is no current session.
                val meta = ReportSyncMeta(
                    bid = CoreUtils.getRequestId(),
                    requestTime = currentMillis().toString(),
                    batchNumber = ++batchNumber,
                    source = listOfNotNull(session?.source?.let { BatchSource(it.source) }),
                    session = session?.let { BatchSession(it.sessionId, it.startTime) },
                    integrations = MoEIntegrationHelper.getIntegrationMeta(sdkInstance.instanceMeta.instanceId),
                    featureUsage = FeaturesUsageTracker.getInstance(context, sdkInstance)
                        .getUsage(repository.getUsageMetaDataSyncVersion(), currentVersion)
                )
                // Each details string is parsed back into JSON, so viewsInfo is an array of
                // objects. A string that is not valid JSON throws and ends batching through the
                // catch below.
                val batch = buildJsonObject {
                    put("viewsInfo", JsonArray(dataPoints.map { defaultJsonSerializer.parseToJsonElement(it.details) }))
                    put("meta", defaultJsonSerializer.encodeToJsonElement(meta))
                    put(
                        "identifiers",
                        getIdentityJson(repository.getUserAttributeUniqueId(), repository.getUserIdentity().orEmpty(), null)
                    )
                    put("device_id", JsonPrimitive(repository.getDeviceUniqueId()))
                }
                // The batch is written before its points are deleted, so a failure between the two
                // leaves the points in place for a later call to batch again.
                repository.writeBatch(batch.toString())
                repository.deleteDataPoints(dataPoints)
                sdkInstance.logger.log { "$tag batchData() : Batched ${dataPoints.size} data points." }
            }
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag batchData() : " }
        }
    }

    /**
     * Batches the pending data when [shouldBatchData] is true, then sends every batch, on the
     * instance's worker.
     */
    fun createBatchAndAsyncServerSync(
        context: Context,
        sdkInstance: SdkInstance,
        triggerPoint: ReportSyncTriggerPoint,
        shouldBatchData: Boolean
    ) {
        // The job runs on the instance's worker after work already queued. If a job with this tag
        // is queued or running, submit returns false and this call's trigger point is not sent.
        sdkInstance.taskHandler.submit(Job(TAG_BATCH_AND_SYNC, true) {
            if (shouldBatchData) batchData(context, sdkInstance)
            syncData(context, sdkInstance, triggerPoint)
        })
    }

    /**
     * Sends the stored batches; stops at the first failure so the rest are retried later.
     * @return true when every batch was sent
     */
    fun syncData(context: Context, sdkInstance: SdkInstance, triggerPoint: ReportSyncTriggerPoint): Boolean {
        try {
            if (!sdkInstance.isOperational()) {
                sdkInstance.logger.log { "$tag syncData() : SDK is not operational." }
                return false
            }
            val repository = CoreInstanceProvider.getRepositoryForInstance(context, sdkInstance)
            while (true) {
                // Reads up to BATCH_SIZE batches per pass and loops until none are left, so 250
                // stored batches take three passes.
                val batches = repository.getBatchedData(BATCH_SIZE)
                if (batches.isEmpty()) return true
                for (batch in batches) {
                    val payload = defaultJsonSerializer.parseToJsonElement(batch.payload).jsonObject
                    // A batch without a meta entry gets an empty object, so t_p can still be
                    // added.
                    val meta = payload["meta"]?.jsonObject ?: JsonObject(emptyMap())
                    // Adds t_p to a copy of the meta, replacing any earlier t_p. The stored
                    // payload is unchanged, so a retried batch carries the trigger of the sync
                    // that finally sends it.
                    val batchToSend = JsonObject(payload + ("meta" to JsonObject(meta + ("t_p" to JsonPrimitive(triggerPoint.name)))))
                    val result = repository.syncReports(CoreUtils.getRequestId(), batchToSend)
                    // The failed batch and all later ones stay stored for the next sync.
                    if (result !is ResultSuccess<*>) {
                        sdkInstance.logger.log(LogLevel.WARN) { "$tag syncData() : Batch sync failed." }
                        return false
                    }
                    repository.deleteBatch(batch)
                    // Storing the current SDK version here is what batchData later reads as the
                    // last usage sync version when asking for feature usage.
                    if (meta["featuresUsage"] != null) repository.storeUsageMetaDataSyncVersion(CoreUtils.getSdkVersion())
                }
            }
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag syncData() : " }
        }
        // Reached only after a caught failure; otherwise the loop returns from inside.
        return false
    }
}
