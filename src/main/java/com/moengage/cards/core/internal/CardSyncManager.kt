/*
 * Runs card syncs for one SDK instance and reports each result to an optional, weakly held
 * listener on the main thread. Identities come either from core or from the user state that
 * arrived with an immediate sync. The public syncCards picks the path under a lock, and the
 * private syncCards fetches and notifies. It then calls triggerPendingSync, which drains queued
 * immediate syncs one at a time by calling back into the private syncCards. isSyncInProgress, the
 * pending queue and the last synced uid and identities are shared across these calls.
 */
package com.moengage.cards.core.internal

import android.content.Context
import androidx.annotation.VisibleForTesting
import com.moengage.campaigns.core.internal.utils.mapToUserIdentifiers
import com.moengage.cards.core.listener.SyncCompleteListener
import com.moengage.cards.core.model.SyncCompleteData
import com.moengage.cards.core.model.enums.SyncType
import com.moengage.core.LogLevel
import com.moengage.core.internal.CoreInternalHelper
import com.moengage.core.internal.data.getIdentityJson
import com.moengage.core.internal.exception.NetworkRequestDisabledException
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.notifier.state.UserStateData
import com.moengage.core.internal.utils.CoreUtils
import com.moengage.core.internal.utils.defaultJsonSerializer
import java.lang.ref.WeakReference
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.encodeToJsonElement

internal class CardSyncManager(private val sdkInstance: SdkInstance) {

    private val tag = "CardsCore_3.3.0_CardSyncManager"

    /**
     * Set to true before a sync starts and cleared only by triggerPendingSync once the queue is
     * empty; while true, immediate syncs carrying user state are queued instead of run.
     */
    private var isSyncInProgress = false

    /**
     * Written by both sync paths before the request is sent, and an empty map until the first
     * sync.
     */
    private var previouslySyncedUserIdentity: Map<String, String> = emptyMap()

    /**
     * First-in, first-out queue of immediate syncs that arrived during a sync; each keeps its own
     * listener, and entries are synced later without the identity check and without updating the
     * recorded identities.
     */
    private val pendingImmediateSyncs = ArrayList<Pair<UserStateData, WeakReference<SyncCompleteListener?>?>>()

    fun syncCards(
        context: Context,
        syncType: SyncType,
        userStateData: UserStateData? = null,
        listener: WeakReference<SyncCompleteListener?>? = null
    ) {
        sdkInstance.logger.log {
            "$tag syncCards(): syncType: $syncType, userStateData: $userStateData"
        }
        // The lock is the class object, so it is shared by every CardSyncManager instance, and the
        // whole fetch, including the network call, runs while it is held.
        synchronized(CardSyncManager::class.java) {
            // Any other sync type, or an immediate one without user state, takes the else branch
            // and reads identities from core instead.
            if (syncType == SyncType.IMMEDIATE && userStateData != null) {
                if (isSyncInProgress) {
                    sdkInstance.logger.log(LogLevel.DEBUG) {
                        "$tag syncCards(): Sync already in progress, adding to pendingImmediateSyncs"
                    }
                    pendingImmediateSyncs.add(Pair(userStateData, listener))
                    sdkInstance.logger.log(LogLevel.DEBUG) {
                        "$tag syncCards(): pendingImmediateSyncs: ${pendingImmediateSyncs.size}"
                    }
                    return
                }

                // Example: if uid "a" with identities {email=x} was synced last and the same state
                // arrives again, this returns false, so no request is made and only the queue is
                // served.
                if (!shouldTriggerImmediateSync(userStateData)) {
                    sdkInstance.logger.log(LogLevel.DEBUG) {
                        "$tag syncCards(): user identifiers unchanged, cancelling sync, triggering pending immediate sync if any"
                    }
                    // Serves the queue first; if it is empty, this only resets isSyncInProgress to
                    // false.
                    triggerPendingSync(context, syncType)
                    return
                }
                sdkInstance.logger.log(LogLevel.DEBUG) {
                    "$tag syncCards(): triggering cards sync"
                }
                isSyncInProgress = true
                // Kept so the next immediate sync is compared against the identity synced last.
                previouslySyncedUID = userStateData.data.getString("uid")
                previouslySyncedUserIdentity = userStateData.data.getMap("identities").orEmpty()
                syncCards(
                    context,
                    syncType,
                    listener,
                    defaultJsonSerializer.encodeToJsonElement(mapToUserIdentifiers(userStateData)) as JsonObject
                )
            } else {
                isSyncInProgress = true
                fetchUserIdentitiesAndSyncCards(context, syncType, listener)
            }
        }
    }

    // Mark: Helper functions

    private fun triggerPendingSync(context: Context, syncType: SyncType) {
        try {
            sdkInstance.logger.log {
                "$tag triggerPendingSync(): pendingImmediateSyncs: ${pendingImmediateSyncs.size}"
            }
            if (pendingImmediateSyncs.isNotEmpty()) {
                // removeAt(0) takes the oldest entry, and the sync it starts ends by calling this
                // method again, so the queue empties by recursion with one stack level per entry.
                val (userStateData, listener) = pendingImmediateSyncs.removeAt(0)
                val identifiers =
                    defaultJsonSerializer.encodeToJsonElement(mapToUserIdentifiers(userStateData)) as JsonObject
                syncCards(context, syncType, listener, identifiers)
            } else {
                // The only place the flag is cleared, reached once no queued sync is left.
                isSyncInProgress = false
            }
        } catch (exception: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, exception) {
                "$tag triggerPendingSync(): "
            }
        }
    }

    private fun notifySyncComplete(listener: WeakReference<SyncCompleteListener?>?, syncType: SyncType, isSuccess: Boolean) {
        sdkInstance.logger.log {
            "$tag notifySyncComplete(): syncType: $syncType, hasNewUpdates:$isSuccess"
        }

        // A null reference or a listener already garbage collected means nothing is delivered;
        // otherwise the callback is posted with this instance's account meta.
        listener?.get()?.also {
            CoreUtils.postOnMainThread {
                it.onSyncComplete(SyncCompleteData(CoreUtils.accountMetaForInstance(sdkInstance), syncType, isSuccess))
            }
        }
    }

    private fun shouldTriggerImmediateSync(userStateData: UserStateData): Boolean {
        sdkInstance.logger.log(LogLevel.DEBUG) {
            "$tag shouldTriggerImmediateSync(): userStateData: $userStateData"
        }

        // Compares against the identities of the last sync, core-driven or immediate.
        val currentIdentifiers = userStateData.data.getMap("identities")
        val currentUID = userStateData.data.getString("uid")
        sdkInstance.logger.log(LogLevel.DEBUG) {
            "$tag shouldTriggerImmediateSync(): currentIdentifiers: $currentIdentifiers, currentUID: $currentUID"
        }
        // A new uid or any difference in the identity map counts as a change; a state with no
        // identity map gives null, which never equals the stored non-null map.
        val hasIdentitiesChanged =
            currentUID != previouslySyncedUID || currentIdentifiers != previouslySyncedUserIdentity
        return hasIdentitiesChanged
    }

    private fun getIdentifiersJson(uid: String?, identifiers: Map<String, String>): JsonObject {
        return getIdentityJson(uid, identifiers, null)
    }

    private fun syncCards(
        context: Context,
        syncType: SyncType,
        listener: WeakReference<SyncCompleteListener?>?,
        identifiers: JsonObject
    ) {
        sdkInstance.logger.log {
            "$tag syncCards(): syncType: $syncType, identifiers: $identifiers"
        }
        // A failure inside fetchCardsFromServer comes back as false rather than being thrown, so
        // the listener is notified and the queue served even when the request fails.
        val isSuccess = fetchCardsFromServer(context, syncType, identifiers)
        notifySyncComplete(listener, syncType, isSuccess)
        // Runs after every sync, which is how isSyncInProgress returns to false. Queued entries are
        // immediate syncs, whatever the type of this one.
        triggerPendingSync(context, SyncType.IMMEDIATE)
    }

    @VisibleForTesting
    internal fun fetchCardsFromServer(
        context: Context,
        syncType: SyncType,
        identifiers: JsonObject? = null
    ): Boolean {
        // hasSyncedCardInSession is set and, for INBOX_OPEN, delivery is tracked whenever the
        // repository call returns without throwing, whatever Boolean it returns.
        try {
            val result = CardInstanceProvider.getRepositoryForInstance(context, sdkInstance)
                .syncCards(syncType, identifiers)
            CardInstanceProvider.getCacheForInstance(sdkInstance).hasSyncedCardInSession = true
            if (syncType == SyncType.INBOX_OPEN) {
                CardInstanceProvider.getControllerForInstance(sdkInstance).trackCardDelivered(context)
            }
            return result
        } catch (exception: Throwable) {
            // A disabled network is logged without the exception, any other Throwable with it, and
            // both return false.
            if (exception is NetworkRequestDisabledException) {
                sdkInstance.logger.log(LogLevel.ERROR) {
                    "$tag fetchCardsFromServer() : Account or SDK Disabled."
                }
            } else {
                sdkInstance.logger.log(LogLevel.ERROR, exception) {
                    "$tag fetchCardsFromServer() : "
                }
            }
            return false
        }
    }

    @VisibleForTesting
    internal fun fetchUserIdentitiesAndSyncCards(
        context: Context,
        syncType: SyncType,
        listener: WeakReference<SyncCompleteListener?>?
    ) {
        sdkInstance.logger.log(LogLevel.DEBUG) {
            "$tag fetchUserIdentitiesAndSyncCards():"
        }
        // Both recorded values are replaced before the request, so a later immediate sync with the
        // same uid and identities is skipped.
        previouslySyncedUserIdentity = CoreInternalHelper.getUserIdentities(context, sdkInstance)
        sdkInstance.logger.log(LogLevel.DEBUG) {
            "$tag fetchUserIdentitiesAndSyncCards(): user identity: $previouslySyncedUserIdentity"
        }
        previouslySyncedUID = CoreInternalHelper.getUserUniqueId(context, sdkInstance)
        sdkInstance.logger.log(LogLevel.DEBUG) {
            "$tag fetchUserIdentitiesAndSyncCards(): previouslySyncedUID: $previouslySyncedUID"
        }
        syncCards(context, syncType, listener, getIdentifiersJson(previouslySyncedUID, previouslySyncedUserIdentity))
    }

    // Mark: Private variables

    private var previouslySyncedUID: String? = null
}
