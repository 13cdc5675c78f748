/*
 * Coordinates fetching in-app campaign meta from the server for one SDK instance and decides when
 * a fetch is needed. The public syncMeta runs under a lock and takes one of two paths. An
 * IMMEDIATE request that carries user state data is compared with the identity synced last: it is
 * queued while a fetch is running, fetched with those identifiers if the identity changed, or
 * skipped if it did not. Any other request is gated by isSyncRequired and then fetched with
 * identities read from the core helper. Every fetch ends by taking the next queued immediate
 * request, so queued requests run one after another in arrival order.
 */
package com.moengage.inapp.internal

import android.content.Context
import com.moengage.campaigns.core.internal.utils.mapToUserIdentifiers
import com.moengage.core.internal.CoreInternalHelper
import com.moengage.core.internal.exception.NetworkRequestDisabledException
import com.moengage.core.internal.exception.NetworkRequestFailedException
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.network.UserIdentifiers
import com.moengage.core.internal.notifier.state.UserStateData
import com.moengage.core.internal.utils.CoreUtils
import com.moengage.core.internal.utils.currentSeconds
import com.moengage.inapp.internal.model.SyncType
import com.moengage.inapp.internal.model.testinapp.TestInAppEventTrackingData
import com.moengage.inapp.internal.model.testinapp.TestInAppMeta
import com.moengage.inapp.internal.repository.InAppRepository
import com.moengage.inapp.internal.testinapp.TestInAppEventHelper

class MetaSyncManager(private val sdkInstance: SdkInstance) {
    private val tag = "InApp_9.9.1_MetaSyncManager"
    /**
     * Guards the public syncMeta. Nested calls from triggerPendingSync re-enter it on the same
     * thread, which the JVM monitor behind synchronized allows.
     */
    private val metaSyncLock = Any()
    /**
     * Test in-app meta recorded by the last successful fetch. isSyncRequired forces a sync
     * whenever the repository's current value differs from it by equals; both start as null.
     */
    private var lastSyncedTestInAppMeta: TestInAppMeta? = null
    /**
     * Set just before a fetch and cleared by onMetaSyncCompleted or by triggerPendingSync once the
     * queue is empty. While it is true, immediate requests are queued instead of fetched.
     */
    private var isSyncInProgress: Boolean = false
    /**
     * Outcome of the last attempt. Read it through isMetaSyncSuccessful(), which also requires
     * hasMetaSyncCompleted.
     */
    private var isMetaSyncSuccessful: Boolean = false
    private var previouslySyncedUID: String? = null
    /**
     * Starts as an empty map, but reset sets it to null. shouldTriggerImmediateSync compares it by
     * equals, so a null map and an empty map count as different identities.
     */
    private var previouslySyncedUserIdentity: Map<String, String>? = emptyMap()
    /**
     * Epoch seconds of the last successful segment re-evaluation fetch. At 0, any current time
     * above 180 makes that interval elapsed.
     */
    private var lastSegmentReEvaluationSyncTime: Long = 0
    /**
     * FIFO queue of immediate requests received during a fetch. triggerPendingSync removes one
     * entry after each fetch.
     */
    private val pendingImmediateSyncs: MutableList<UserStateData> = mutableListOf()

    /**
     * Returns true, if sync has been attempted and was unsuccessful. False otherwise.
     */
    internal val hasMetaSyncFailed: Boolean
        get() = hasMetaSyncCompleted && !isMetaSyncSuccessful

    /**
     * Returns true, if sync has been successfully completed. False otherwise.
     */
    internal fun isMetaSyncSuccessful(): Boolean =
        hasMetaSyncCompleted && this.isMetaSyncSuccessful

    /**
     * Becomes true after any attempt, successful or failed, and after an immediate request skipped
     * because the identity is unchanged. Until then both getters above return false.
     */
    internal var hasMetaSyncCompleted: Boolean = false

    /**
     * Resets all sync tracking fields.
     */
    internal fun resetMetaSyncStatus() {
        sdkInstance.logger.log {
            "$tag resetMetaSyncStatus() : Reset InApp Meta sync status"
        }
        // With these cleared, isMetaSyncSuccessful() returns false, so the next interval-gated
        // call always syncs. A null previous uid also makes any incoming non-null uid trigger an
        // immediate sync. The in-progress flag, the queue and lastSyncedTestInAppMeta are left
        // untouched.
        hasMetaSyncCompleted = false
        isMetaSyncSuccessful = false
        previouslySyncedUID = null
        previouslySyncedUserIdentity = null
        lastSegmentReEvaluationSyncTime = 0
    }

    fun syncMeta(
        context: Context,
        syncType: SyncType,
        userStateData: UserStateData? = null,
        onMetaSyncSuccess: (Context) -> Unit,
        onMetaSyncFailed: (Context) -> Unit,
    ) {
        synchronized(metaSyncLock) {
            sdkInstance.logger.log {
                "$tag syncMeta() : $userStateData, syncType: $syncType"
            }
            // IMMEDIATE with null user state data does not take this path; it goes through the
            // interval check below like any other type.
            if (syncType == SyncType.IMMEDIATE && userStateData != null) {
                if (isSyncInProgress) {
                    sdkInstance.logger.log(Logger.DEBUG) {
                        "$tag syncMeta(): Sync already in progress, adding to pendingImmediateSyncs"
                    }
                    pendingImmediateSyncs.add(userStateData)
                    sdkInstance.logger.log(Logger.DEBUG) {
                        "$tag syncMeta(): pendingImmediateSyncs: ${pendingImmediateSyncs.size}"
                    }
                } else {
                    val triggerSync = shouldTriggerImmediateSync(
                        previousUid = previouslySyncedUID,
                        previousIdentities = previouslySyncedUserIdentity,
                        userStateData = userStateData,
                    )
                    // Example: previous uid "a" with identities {} and incoming uid "a" with
                    // identities {} gives false, so no fetch. Incoming uid "b" gives true.
                    if (triggerSync) {
                        // An immediate sync sends the identifiers carried by userStateData and
                        // keeps them as previouslySyncedUID and previouslySyncedUserIdentity, so
                        // later immediate requests are compared against the identity synced last.
                        val identifiers = mapToUserIdentifiers(userStateData)
                        previouslySyncedUID = identifiers.uid
                        previouslySyncedUserIdentity = identifiers.identities
                        syncMeta(context, identifiers, onMetaSyncSuccess, onMetaSyncFailed, syncType)
                    } else {
                        sdkInstance.logger.log(Logger.DEBUG) {
                            "$tag syncMeta(): user identifiers are unchanged, cancelling sync with $syncType"
                        }
                        // No network call is made, but the queue is still drained. If it is empty,
                        // the manager is marked not in progress and completed.
                        triggerPendingSync(context, syncType, onMetaSyncSuccess, onMetaSyncFailed)
                    }
                }
            } else {
                sdkInstance.logger.log {
                    "$tag syncMeta() : will try syncing meta"
                }

                val repository = InAppInstanceProvider
                    .getRepositoryForInstance(context, sdkInstance)

                val testInAppMeta = repository.testInAppMetaData

                // Segment re-evaluation syncs use a fixed interval of 180 seconds.
                val (lastSyncTime, syncInterval) = when (syncType) {
                    // Example: last time 1000 and current 1181 gives 1180 < 1181, so a sync is
                    // required. At 1180 the interval alone does not require one.
                    SyncType.SEGMENT_RE_EVALUATION -> lastSegmentReEvaluationSyncTime to 180L

                    else -> repository.getLastSyncTime() to repository.getApiSyncInterval()
                }

                val isSyncRequired = isSyncRequired(
                    lastSyncTime = lastSyncTime,
                    currentTime = currentSeconds(),
                    apiSyncInterval = syncInterval,
                    isMetaSyncSuccessful = this.isMetaSyncSuccessful(),
                    testInAppMeta = testInAppMeta,
                )
                // When no sync is required, nothing happens: no callback runs and no flag changes.
                if (isSyncRequired) {
                    fetchUserIdentitiesAndSyncMeta(context, onMetaSyncSuccess, onMetaSyncFailed, syncType)
                }
            }
        }
    }

    /**
     * Fetches the in-app campaign meta from the server for the given identifiers.
     *
     * On success the expired campaigns are deleted and the cache is refreshed. In all cases any
     * pending immediate sync is triggered afterwards.
     *
     * @param context The context of the application or activity making the call.
     */
    @Suppress("TooGenericExceptionCaught")
    private fun syncMeta(
        context: Context,
        identifiers: UserIdentifiers,
        onMetaSyncSuccess: (Context) -> Unit,
        onMetaSyncFailed: (Context) -> Unit,
        syncType: SyncType,
    ) {
        try {
            sdkInstance.logger.log {
                "$tag syncMeta() :  identifiers: $identifiers "
            }
            // Set before any repository work so the in-progress state covers the whole fetch,
            // including the failure path.
            isSyncInProgress = true
            val repository: InAppRepository = InAppInstanceProvider
                .getRepositoryForInstance(context, sdkInstance)

            // Read once, so the same value is sent with the request and later recorded as
            // lastSyncedTestInAppMeta.
            val testInAppMeta = repository.testInAppMetaData

            repository.fetchInAppCampaignMeta(
                deviceType = CoreUtils.getDeviceType(context),
                notificationPermissionStatus = CoreUtils.isNotificationEnabled(context),
                accountInSessionAttribute = CoreInternalHelper.getInSessionAttributes(
                    context,
                    sdkInstance,
                ),
                userIdentifiers = identifiers,
                testInAppMetaData = testInAppMeta,
            )

            // After fetching the meta, we delete all expired campaigns
            repository.deleteExpiredCampaigns()

            // Runs in this order: fetch, delete expired campaigns, refresh the cache, then notify
            // the triggered in-app handler.
            repository.updateCache()

            InAppInstanceProvider.getTriggeredInAppHandlerInstance(context, sdkInstance)
                .onMetaSyncCompleted()

            // Set before onMetaSyncCompleted, so both getters above report success by the time
            // onMetaSyncSuccess runs.
            isMetaSyncSuccessful = true
            if (syncType == SyncType.SEGMENT_RE_EVALUATION) {
                sdkInstance.logger.log {
                    "$tag syncMeta(): Updating last sync time for Segment ReEvaluation sync type"
                }
                // Only this type keeps its own timestamp here. The other types take their last
                // sync time from the repository.
                lastSegmentReEvaluationSyncTime = currentSeconds()
            }

            onMetaSyncCompleted()
            // Recorded only on success. After a failure the older value stays, so a changed test
            // meta still forces the next sync.
            lastSyncedTestInAppMeta = testInAppMeta

            onMetaSyncSuccess(context)
        } catch (e: Throwable) {
            // Only failed API calls also emit the test in-app meta sync failure event. Disabled
            // requests log without the exception, and anything else is logged with it.
            if (e is NetworkRequestFailedException) {
                sdkInstance.logger.log(Logger.ERROR, e) {
                    "$tag syncMeta() : Meta Sync API Failed"
                }
                TestInAppEventHelper.trackTestInAppEvent(
                    sdkInstance = sdkInstance,
                    trackingData = TestInAppEventTrackingData(
                        event = "TEST_INAPP_META_SYNC_FAIL",
                        state = getCurrentState(sdkInstance),
                    ),
                )
            } else if (e is NetworkRequestDisabledException) {
                sdkInstance.logger.log(Logger.ERROR) {
                    "$tag syncMeta() : Account or SDK Disabled."
                }
            } else {
                sdkInstance.logger.log(Logger.ERROR, e) {
                    "$tag syncMeta() : "
                }
            }
            // After a failure, hasMetaSyncCompleted is true and isMetaSyncSuccessful is false, so
            // hasMetaSyncFailed reads true.
            isMetaSyncSuccessful = false
            onMetaSyncCompleted()
            onMetaSyncFailed(context)
        } finally {
            // Runs on success and failure alike. It always passes IMMEDIATE, whatever type this
            // fetch had.
            triggerPendingSync(context, SyncType.IMMEDIATE, onMetaSyncSuccess, onMetaSyncFailed)
        }
    }

    /**
     * Path for interval-gated syncs. It stores the core's current uid and identities as the
     * previously synced ones before fetching, and keeps them even if the fetch fails, so later
     * immediate requests compare against them.
     */
    private fun fetchUserIdentitiesAndSyncMeta(
        context: Context,
        onMetaSyncSuccess: (Context) -> Unit,
        onMetaSyncFailed: (Context) -> Unit,
        syncType: SyncType,
    ) {
        sdkInstance.logger.log(Logger.DEBUG) {
            "$tag fetchUserIdentitiesAndSyncMeta():"
        }
        previouslySyncedUserIdentity = CoreInternalHelper.getUserIdentities(context, sdkInstance)
        previouslySyncedUID = CoreInternalHelper.getUserUniqueId(context, sdkInstance)
        sdkInstance.logger.log(Logger.DEBUG) {
            "$tag fetchUserIdentitiesAndSyncMeta(): " +
                "user identity: $previouslySyncedUserIdentity, uid: $previouslySyncedUID"
        }
        syncMeta(
            context = context,
            identifiers = UserIdentifiers(
                previouslySyncedUID,
                previouslySyncedUserIdentity,
            ),
            onMetaSyncSuccess = onMetaSyncSuccess,
            onMetaSyncFailed = onMetaSyncFailed,
            syncType = syncType,
        )
    }

    /**
     * Checks whether the server needs to be synced with the new values.
     *
     * @param lastSyncTime         The last time sync happened.
     * @param currentTime          The current system time.
     * @param apiSyncInterval      The server sync interval in seconds.
     * @param isMetaSyncSuccessful Whether the previous sync was successful.
     * @param testInAppMeta        The current test in-app meta.
     *
     * @return Returns true if the previous sync was unsuccessful, the sync interval has elapsed since the
     * last sync, or the test in-app meta has changed since the last sync; false otherwise.
     */
    internal fun isSyncRequired(
        lastSyncTime: Long,
        currentTime: Long,
        apiSyncInterval: Long,
        isMetaSyncSuccessful: Boolean,
        testInAppMeta: TestInAppMeta?,
    ): Boolean {
        sdkInstance.logger.log(Logger.DEBUG) {
            "$tag isServerSyncRequired(): $apiSyncInterval in seconds, " +
                "lastSyncTime: $lastSyncTime , currentTime: $currentTime"
        }
        // Example: last sync 1000, interval 900 and current 1901 gives true. At 1900 the strict
        // comparison gives false, unless the last attempt failed or the test meta changed.
        return !isMetaSyncSuccessful ||
            lastSyncTime + apiSyncInterval < currentTime ||
            lastSyncedTestInAppMeta != testInAppMeta
    }

    internal fun shouldTriggerImmediateSync(
        previousUid: String?,
        previousIdentities: Map<String, String>?,
        userStateData: UserStateData?,
    ): Boolean {
        // Reads the "identities" map and the "uid" string from the state data. A null
        // userStateData yields two nulls, which differ from any non-null previous value.
        val newIdentities = userStateData?.data?.getMap("identities")
        val newUid = userStateData?.data?.getString("uid")
        return newUid != previousUid || newIdentities != previousIdentities
    }

    /**
     * Takes the oldest queued request and passes it back through the public syncMeta, re-entering
     * the lock. That request may itself fetch and then call back here, so the queue drains
     * recursively. Exceptions are only logged.
     */
    private fun triggerPendingSync(
        context: Context,
        syncType: SyncType,
        onMetaSyncSuccess: (Context) -> Unit,
        onMetaSyncFailed: (Context) -> Unit,
    ) {
        try {
            sdkInstance.logger.log {
                "$tag triggerPendingSync(): pendingImmediateSyncs: ${pendingImmediateSyncs.size}"
            }
            if (pendingImmediateSyncs.isNotEmpty()) {
                val userStateData = pendingImmediateSyncs.removeAt(0)
                syncMeta(context, syncType, userStateData, onMetaSyncSuccess, onMetaSyncFailed)
            } else {
                isSyncInProgress = false
                hasMetaSyncCompleted = true
            }
        } catch (e: Throwable) {
            sdkInstance.logger.log(Logger.ERROR, e) {
                "$tag triggerPendingSync(): "
            }
        }
    }

    /**
     * Makes the same two assignments as the empty-queue branch of triggerPendingSync, but leaves
     * the queue alone.
     */
    private fun onMetaSyncCompleted() {
        isSyncInProgress = false
        hasMetaSyncCompleted = true
    }
}
