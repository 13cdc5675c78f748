/*
 * Routes card lifecycle events for one SDK instance, such as app open, background, logout, card
 * shown and inbox fetch, mostly onto the instance's task handler. The work itself goes to CardsBL,
 * the shared CardSyncManager and the per-instance repository from CardInstanceProvider. fetchCards
 * syncs, then reads active cards and accessibility data in the background and posts the result to
 * the main thread. setup registers a single CardsStateObserver with Notifier, so user, app and
 * tracking state changes reach the cards module. Failures in the background and stats paths are
 * logged instead of thrown.
 */
package com.moengage.cards.core.internal

import android.content.Context
import com.moengage.cards.core.internal.observers.CardsStateObserver
import com.moengage.cards.core.internal.repository.CardParser
import com.moengage.cards.core.internal.repository.CardsBL
import com.moengage.cards.core.internal.repository.Evaluator
import com.moengage.cards.core.listener.CardAvailableListener
import com.moengage.cards.core.listener.SyncCompleteListener
import com.moengage.cards.core.model.Card
import com.moengage.cards.core.model.CardData
import com.moengage.cards.core.model.enums.SyncType
import com.moengage.core.LogLevel
import com.moengage.core.internal.executor.Job
import com.moengage.core.internal.global.GlobalResources
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.notifier.Notifier
import com.moengage.core.internal.notifier.state.UserStateData
import com.moengage.core.internal.state.isSdkEnabled
import com.moengage.core.internal.utils.accountMetaForInstance
import com.moengage.core.internal.utils.currentSeconds
import java.lang.ref.WeakReference

/**
 * Handles all the card logic from repository perspective
 */
internal class CardController(private val sdkInstance: SdkInstance) {

    /**
     * Prefix for every log line from this class, so its messages can be told apart in shared SDK
     * logs.
     */
    private val tag = "CardsCore_3.3.0_CardController"

    /**
     * Used to determine whether the controller is observing
     */
    private lateinit var stateObserver: CardsStateObserver

    /**
     * One manager is created with the controller and shared by syncCards and fetchCards.
     */
    private val cardSyncManager = CardSyncManager(sdkInstance)

    fun onLogout(context: Context) {
        CardsBL(sdkInstance).onLogout(context)
    }

    fun onAppOpen(context: Context) {
        sdkInstance.logger.log { "$tag onAppOpen() : " }
        // Uses the listener cached for this instance, so app-open syncs report to whoever
        // registered there.
        syncCards(
            context, SyncType.APP_OPEN,
            CardInstanceProvider.getCacheForInstance(sdkInstance).syncCompleteListener
        )
    }

    fun trackCardDelivered(context: Context) {
        sdkInstance.taskHandler.submit(Job("CARD_DELIVERY_TASK", true) {
            CardsBL(sdkInstance).trackCardDelivered(context)
        })
    }

    /**
     * Calls when app goes in background .
     */
    fun onAppBackground(context: Context) {
        try {
            // Returns before the repository is looked up or any job is queued, so a disabled SDK
            // sends nothing on background.
            if (!sdkInstance.isSdkEnabled()) {
                sdkInstance.logger.log { "$tag onAppBackground() : SDK disabled." }
                return
            }
            val repository = CardInstanceProvider.getRepositoryForInstance(context, sdkInstance)
            // Deleted cards and stats are queued as two separate jobs, deleted cards first.
            sdkInstance.taskHandler.execute(Job("CARDS_SYNC_DELETED_CARDS_TASK", true) {
                repository.persistAndSyncDeletedCards()
            })
            sdkInstance.taskHandler.execute(Job("CARDS_SYNC_STATS_TASK", true){
                syncStatsIfRequired(context)
            })
        } catch (e: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, e) {
                "$tag onAppBackground() : "
            }
        }
    }

    internal fun syncCards(
        context: Context,
        syncType: SyncType,
        listener: SyncCompleteListener? = null,
        data: UserStateData? = null,
    ) {
        sdkInstance.logger.log { "$tag syncCards() : Will attempt to sync cards, sync type: $syncType" }
        sdkInstance.taskHandler.execute(Job("CARDS_SYNC_TASK", false) {
            // The listener is held only weakly, so it can be collected before the sync ends if
            // nothing else references it; null becomes an empty reference.
            cardSyncManager.syncCards(context, syncType, data, WeakReference(listener))
        })
    }

    private fun syncStatsIfRequired(context: Context){
        try {
            val repository = CardInstanceProvider.getRepositoryForInstance(context, sdkInstance)
            // Evaluator compares the last stats sync time with the user-activity interval against
            // the current time in seconds.
            val isSyncRequired = Evaluator(sdkInstance.logger).isStatSyncRequired(
                repository.getLastStatsSyncTime(),
                repository.getSyncInterval().userActivity,
                currentSeconds()
            )
            if(!isSyncRequired) {
                sdkInstance.logger.log { "$tag syncStatsIfRequired() : Will not sync stats now" }
                return
            }
            repository.persistAndSyncCardStats()
        } catch (e: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, e) {
                "$tag syncStatsIfRequired() : "
            }
        }
    }

    internal fun updateCardState(context: Context, card: Card) {
        sdkInstance.taskHandler.execute(Job("CARDS_UPDATE_CAMPAIGN_STATE_TASK", false) {
            CardsBL(sdkInstance).updateCardState(context, card)
        })
    }

    internal fun onCardShown(context: Context, card: Card) {
        sdkInstance.taskHandler.submit(Job("CARDS_SHOWN_TASK", false) {
            CardsBL(sdkInstance).onCardShown(context, card)
        })
    }

    internal fun syncData(context: Context) = CardsBL(sdkInstance).syncData(context)

    internal fun clearData(context: Context) =
        CardsBL(sdkInstance).clearData(context)

    fun fetchCards(context: Context, listener: CardAvailableListener) {
        sdkInstance.taskHandler.execute(Job("CARDS_FETCH_JOB", true) {
            // Runs before cards are read in the same job, so the read that follows comes after
            // this sync attempt.
            cardSyncManager.fetchUserIdentitiesAndSyncCards(context, SyncType.INBOX_OPEN, null)
            val activeCards = getAllActiveCards(context)
            val accessibilityData = CardInstanceProvider
                .getRepositoryForInstance(context, sdkInstance)
                .fetchAccessibilityData()
            // Listener is called on the main thread even though the data was gathered in the
            // background job.
            GlobalResources.mainThread.post {
                listener.onCardAvailable(
                    CardData(
                        sdkInstance.accountMetaForInstance(),
                        activeCards, accessibilityData
                    )
                )
            }
        })
    }

    fun getAllActiveCards(context: Context): List<Card> {
        return try {
            // Raw active card metadata from the repository is turned into Card objects by
            // CardParser.
            CardParser(sdkInstance.logger).cardTemplateFromMeta(
                CardInstanceProvider.getRepositoryForInstance(
                    context, sdkInstance
                ).getActiveCards()
            )
        } catch (e: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR) { "$tag getAllActiveCards(): " }
            // Any repository or parsing failure yields an empty list instead of propagating.
            emptyList()
        }
    }

    fun syncAndResetData(context: Context) {
        // Sync runs before clear, so pending data is sent before local data is wiped; both run on
        // the caller's thread.
        syncData(context)
        clearData(context)
    }

    fun setup(context: Context) {
        // Locks on the controller so concurrent setup calls cannot both pass the check and create
        // two observers.
        synchronized(this) {
            sdkInstance.logger.log { "$tag setup() : setting up controller for instance" }
            if (!::stateObserver.isInitialized) {
                stateObserver = CardsStateObserver(context, sdkInstance)
                Notifier.addUserStateObserver(sdkInstance, stateObserver)
                Notifier.addAppStateObserver(sdkInstance, stateObserver)
                Notifier.addSdkTrackingStateObserver(sdkInstance, stateObserver)
            }
        }
    }
}
