/*
 * Records universal link clicks from incoming intents and uploads them through the campaigns
 * repository, and only the default SDK instance does any of this work. handleIntent queues
 * processIntent on the task handler. processIntent reads the non-blank "moeq" query parameter,
 * stores a click row and then calls syncUniversalLinkClickData. That queues a job which drains
 * stored clicks in batches of 100 and deletes each one that uploads. The first failure records its
 * error code and retry count, stops the drain and, while the app is in the foreground, schedules
 * another sync 180 to 300 seconds later. onAppBackground shuts that scheduler down and starts an
 * immediate sync; the companion caches one handler per instance id.
 */
package com.moengage.campaigns.core.internal.ulink

import android.content.Context
import android.net.Uri
import com.moengage.campaigns.core.internal.model.ulink.UniversalLinkClickDebugMetaData
import com.moengage.campaigns.core.internal.model.ulink.UniversalLinkClickMeta
import com.moengage.campaigns.core.internal.model.ulink.UniversalLinkClickMetaData
import com.moengage.campaigns.core.internal.model.ulink.UniversalLinkParams
import com.moengage.campaigns.core.internal.repository.CampaignsCoreRepository.Companion.repository
import com.moengage.core.LogLevel
import com.moengage.core.MoEAppStateHelper
import com.moengage.core.internal.cache.CachedInstanceProvider
import com.moengage.core.internal.executor.Job
import com.moengage.core.internal.executor.getThreadFactoryForInstance
import com.moengage.core.internal.global.GlobalCache
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.meta.IntentMetaData
import com.moengage.core.internal.rest.ResponseFailure
import com.moengage.core.internal.rest.ResponseSuccess
import com.moengage.core.internal.serializers.toJsonElement
import com.moengage.core.internal.utils.CoreUtils
import com.moengage.core.internal.utils.currentMillis
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonArray
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * The constructor is private, so callers obtain the shared handler for an instance through
 * getInstance.
 */
internal class UniversalLinkClickHandler private constructor(
    private val sdkInstance: SdkInstance
) {

    private val tag = "CAMPAIGNS_CORE_1.4.0_UniversalLinkClickHandler"

    /**
     * Stays null until the first retry is scheduled, and is replaced by a fresh pool if
     * onAppBackground has shut it down.
     */
    private var scheduler: ScheduledExecutorService? = null

    /**
     * Queues the processing of the universal link carried by the given intent.
     * Works only with the default instance.
     */
    internal fun handleIntent(context: Context, intentMetaData: IntentMetaData) {
        try {
            // Non-default instances return here before any job is queued, so their clicks are
            // never stored.
            if (!sdkInstance.instanceMeta.isDefaultInstance) {
                sdkInstance.logger.log {
                    "$tag handleIntent(): universal link can be used only with the default instance"
                }
                return
            }
            // process data
            sdkInstance.taskHandler.submit(
                Job(
                    "TAG_CAMPAIGNS_CORE_CLICK_TRACK_PROCESS_JOB_ID",
                    false,
                    { processIntent(context, intentMetaData) }
                )
            )
        } catch (e: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, e) { "$tag handleIntent(): " }
        }
    }

    private fun processIntent(context: Context, intentMetaData: IntentMetaData) {
        try {
            sdkInstance.logger.log { "$tag processIntent():" }
            // When tracking is disabled, nothing is stored and no sync is started.
            val isDataTrackingDisabled = sdkInstance.repository(context)
                .isDataTrackingDisabled()
            if (isDataTrackingDisabled) {
                sdkInstance.logger.log { "$tag processIntent(): data tracking disabled" }
                return
            }
            // The result is null when the intent has no Uri or when "moeq" is missing or blank.
            val requiredParams = intentMetaData.intentUri.getUniversalLinkParams()
            if (requiredParams == null) {
                sdkInstance.logger.log { "$tag processIntent(): required param not available" }
                return
            }
            sdkInstance.logger.log { "$tag processIntent(): extracted params $requiredParams" }

            // debugMeta starts as null, which onSyncFailure and getUpdatedDebugMeta read as zero
            // retries and no recorded failure codes.
            sdkInstance.repository(context).addUniversalLinkClick(
                UniversalLinkClickMeta(
                    campaignInfo = requiredParams.campaignInfo,
                    clickTimestamp = currentMillis(),
                    debugMeta = null,
                    metaData = UniversalLinkClickMetaData(CoreUtils.getRequestId())
                )
            )

            // The sync runs right after storing, so it uploads this click together with any
            // earlier clicks still pending.
            syncUniversalLinkClickData(context)
        } catch (e: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, e) { "$tag processIntent(): " }
        }
    }

    /**
     * Queues a job that syncs the stored click data. Works only with the default instance.
     */
    internal fun syncUniversalLinkClickData(context: Context) {
        try {
            sdkInstance.logger.log { "$tag syncUniversalLinkClickData(): " }
            if (!sdkInstance.instanceMeta.isDefaultInstance) {
                sdkInstance.logger.log {
                    "$tag syncUniversalLinkClickData(): universal link can be used only with the default instance"
                }
                return
            }
            sdkInstance.taskHandler.execute(
                Job(
                    "TAG_CAMPAIGNS_CORE_CLICK_TRACK_SYNC",
                    true,
                    { syncUniversalLinkClicksSynchronously(context) }
                )
            )
        } catch (e: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, e) { "$tag syncUniversalLinkClickData(): " }
        }
    }

    private fun syncUniversalLinkClicksSynchronously(context: Context) {
        try {
            sdkInstance.logger.log { "$tag syncUniversalLinkClicksSynchronously(): syncing pending click data " }

            val repository = sdkInstance.repository(context)
            // on sync success, we will be deleting the data
            // on error, we will be updating the debug fields
            val appMeta = GlobalCache.getAppMeta(context)
            // Reads at most 100 stored clicks per batch.
            var linkClicks: List<UniversalLinkClickMeta> = repository.getUniversalLinkClick(100)
            // The loop ends only when the repository returns an empty batch. Each success deletes
            // its row, so every re-query returns only clicks that are still unsent.
            while (linkClicks.isNotEmpty()) {
                for (clickData in linkClicks) {
                    sdkInstance.logger.log { "$tag syncUniversalLinkClicksSynchronously(): ${clickData.campaignInfo} syncing" }
                    // Every click is sent on its own, with the app meta read once before the loop.
                    when (val response = repository.syncUniversalLinkClick(clickData, appMeta)) {
                        is ResponseSuccess -> {
                            sdkInstance.logger.log { "$tag syncUniversalLinkClicksSynchronously(): ${clickData.campaignInfo} synced" }
                            // data synced deleting from db
                            repository.deleteUniversalLinkClick(clickData.id)
                        }

                        is ResponseFailure -> {
                            // on failure instead of passing the exception, we will use the errorCode
                            onSyncFailure(
                                context = context,
                                clickMeta = clickData,
                                failureCode = response.errorCode
                            )
                            // The early return is what ends the drain on failure. The failed row
                            // is still stored, so without the return the next batch would fetch it
                            // again and the loop could keep retrying it indefinitely.
                            sdkInstance.logger.log(LogLevel.WARN) {
                                "$tag syncUniversalLinkClicksSynchronously(): ${clickData.campaignInfo} syncing failed, " +
                                    " skipping remaining click data"
                            }
                            // skipping loop on failure
                            return
                        }
                    }
                }
                // all data will be dropped from the top after synced, to make sure next iteration have all the refreshed values fetching from db
                linkClicks = repository.getUniversalLinkClick(100)
            }
        } catch (e: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, e) { "$tag syncUniversalLinkClicksSynchronously(): " }
        }
    }

    private fun onSyncFailure(context: Context, clickMeta: UniversalLinkClickMeta, failureCode: Int) {
        sdkInstance.logger.log { "$tag onSyncFailure(): $clickMeta failed with error code $failureCode" }

        val repository = sdkInstance.repository(context)
        val debugMetaData = clickMeta.debugMeta

        // Elvis binds tighter than >=, so a null debugMeta counts as 0. Example: a row fails for
        // the first time and gets count 1. After its 1000th failure it holds count 1000, and its
        // 1001st failure deletes it.
        if (debugMetaData?.retryCount ?: 0 >= 1000) {
            sdkInstance.logger.log { "$tag onSyncFailure(): dropping ${clickMeta.campaignInfo}" }
            // there was the data with retry count set as 1000, we can drop the data.
            repository.deleteUniversalLinkClick(clickMeta.id)
            return
        }

        val updatedDebugMeta = getUpdatedDebugMeta(debugMetaData, failureCode)
        sdkInstance.logger.log { "$tag onSyncFailure(): updated debug meta $updatedDebugMeta" }
        // copy keeps every other field, including id, and changes only debugMeta before the row is
        // written back.
        repository.updateUniversalLinkClick(clickMeta.copy(debugMeta = updatedDebugMeta))
        // schedule the data sync in between 3 - 5 minutes if app is in foreground
        scheduleRetry(context)
    }

    internal fun scheduleRetry(context: Context) {
        try {
            sdkInstance.logger.log { "$tag scheduleRetry(): " }
            if (!sdkInstance.instanceMeta.isDefaultInstance) {
                sdkInstance.logger.log {
                    "$tag scheduleRetry(): universal link can be used only with the default instance"
                }
                return
            }
            // No timer is set while the app is in the background. onAppBackground already queues a
            // sync when the app goes to the background.
            if (MoEAppStateHelper.isAppBackground()) {
                sdkInstance.logger.log { "$tag scheduleRetry(): scheduling retry not required in background" }
                return
            }

            // A new single-thread pool is built on first use or after onAppBackground shut the
            // previous one down.
            if (scheduler == null || scheduler?.isShutdown == true) {
                scheduler = Executors.newScheduledThreadPool(
                    1,
                    getThreadFactoryForInstance("CampaignsCore-UniversalLinkClickRetrySync", sdkInstance)
                )
            }

            // random on the inclusive range gives a whole number of seconds from 180 to 300.
            val scheduledTime = (180L..300L).random()
            sdkInstance.logger.log { "$tag scheduleRetry(): scheduling retry sync after $scheduledTime seconds" }

            // The delayed task only calls syncUniversalLinkClickData, so the upload runs as a
            // queued job, not on the scheduler thread. That call repeats the default-instance
            // check.
            scheduler?.schedule({
                syncUniversalLinkClickData(context)
            }, scheduledTime, TimeUnit.SECONDS)
        } catch (e: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, e) { "$tag scheduleRetry(): " }
        }
    }

    /**
     * Returns a new debug record with the count raised by one and up to 5 distinct failure codes,
     * oldest first. Example: [500, 502, 503, 504, 429] with code 401 becomes [502, 503, 504, 429,
     * 401]. With code 503 the list stays unchanged and only the count goes up.
     */
    internal fun getUpdatedDebugMeta(
        debugMeta: UniversalLinkClickDebugMetaData?,
        failureCode: Int
    ): UniversalLinkClickDebugMetaData {
        sdkInstance.logger.log { "$tag getUpdatedDebugMeta(): $debugMeta" }

        val retryCount = debugMeta?.retryCount ?: 0
        // The stored reasons are copied into a mutable list, so the incoming debugMeta is not
        // changed.
        val retryReasons = debugMeta?.retryReason?.toMutableList() ?: mutableListOf<JsonElement>()
        // if the size is 5 and the code is a new one, we will remove the oldest failure code
        if (retryReasons.size == 5 && !retryReasons.contains(failureCode.toJsonElement())) {
            // removing first index will remove oldest entry and we need to maintain 5
            retryReasons.removeAt(0)
        }
        if (!retryReasons.contains(failureCode.toJsonElement())) {
            retryReasons.add(failureCode.toJsonElement())
        }
        // The edited list is rebuilt into a JsonArray because that is the type the debug record
        // holds.
        val jsonArray = buildJsonArray {
            retryReasons.forEach { element ->
                add(element)
            }
        }
        return UniversalLinkClickDebugMetaData(
            retryCount = retryCount.inc(),
            retryReason = jsonArray
        )
    }

    /**
     * Declared as a member extension on a nullable Uri, so it can log through this instance and be
     * called on a missing intent Uri.
     */
    internal fun Uri?.getUniversalLinkParams(): UniversalLinkParams? {
        sdkInstance.logger.log { "$tag getUniversalLinkParams(): " }
        // takeIf turns an empty or whitespace-only value into null, so such links count as having
        // no parameter.
        val queryParam: String? = this?.getQueryParameter("moeq")?.takeIf { !it.isBlank() }
        queryParam?.let { campaignInfo ->
            sdkInstance.logger.log { "$tag getUniversalLinkParams(): param available, campaignInfo = $campaignInfo" }
            // The raw parameter value becomes the campaignInfo that is stored with the click.
            return UniversalLinkParams(queryParam)
        }

        sdkInstance.logger.log { "$tag getUniversalLinkParams(): required param not available returning null" }
        return null
    }

    internal fun onAppBackground(context: Context) {
        try {
            sdkInstance.logger.log { "$tag onAppBackground(): " }
            // Shutting down blocks new retries on this pool until scheduleRetry builds a new one.
            scheduler?.shutdown()
            // on app background sync data again
            syncUniversalLinkClickData(context)
        } catch (e: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, e) { "$tag onAppBackground(): " }
        }
    }

    companion object {
        /**
         * Handlers are keyed by instance id, so each SDK instance keeps its own scheduler.
         */
        private val instanceProvider = CachedInstanceProvider<UniversalLinkClickHandler>()

        internal fun getInstance(sdkInstance: SdkInstance): UniversalLinkClickHandler {
            // The first call for an id creates the handler, and later calls return that same
            // object.
            return instanceProvider.getOrPut(sdkInstance.instanceMeta.instanceId) {
                UniversalLinkClickHandler(sdkInstance)
            }
        }

        internal fun removeInstance(instanceId: String) {
            // Only drops the cached reference, so a later getInstance for this id builds a new
            // handler.
            instanceProvider.removeInstance(instanceId)
        }

        internal fun clearInstances() {
            // Empties the cache for all ids.
            instanceProvider.clear()
        }
    }
}
