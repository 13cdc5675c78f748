/*
 * Holds the card business rules for one SDK instance, using the repository and session cache
 * fetched from CardInstanceProvider on each call. Delivery tracking parses stored cards, checks
 * them with Evaluator and records a delivered event once per card by clearing its new flag.
 * Impressions raise the show counts on the Card object, set the first-seen and expiry times, and
 * persist the result. Logout and clearData wipe stored data and the three session sets in the
 * cache, but logout first persists and syncs deleted cards and stats. Every public method except
 * onCardShown catches and logs every Throwable.
 */
package com.moengage.cards.core.internal.repository

import android.content.Context
import com.moengage.cards.core.internal.CardInstanceProvider
import com.moengage.cards.core.internal.addMetaToEventProperties
import com.moengage.cards.core.model.Card
import com.moengage.core.LogLevel
import com.moengage.core.Properties
import com.moengage.core.analytics.MoEAnalyticsHelper
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.utils.currentMillis
import com.moengage.core.internal.utils.currentSeconds

/**
 * Business logic for Cards
 */
internal class CardsBL(private val sdkInstance: SdkInstance) {

    private val tag = "CardsCore_3.3.0_CardsBL"

    /**
     * Tracks delivery of new cards which can be shown
     */
    fun trackCardDelivered(context: Context) {
        try {
            sdkInstance.logger.log { "$tag trackCardDelivered() : " }

            val repository = CardInstanceProvider.getRepositoryForInstance(context, sdkInstance)

            val cardEntities = repository.getCards()

            if (cardEntities.isEmpty()) return

            val cardMetas = CardParser(sdkInstance.logger)
                .cardMetaFromEntity(cardEntities)

            val evaluator = Evaluator(sdkInstance.logger)
            // Read once so every card in this pass is judged against the same instant.
            val timeInMillis = currentMillis()
            cardMetas.forEach { card ->
                if (card.isNewCard && evaluator.canShowCard(card, timeInMillis)) {
                    val properties = Properties()
                    addMetaToEventProperties(
                        card.metaData,
                        card.category,
                        properties
                    )
                    properties.setNonInteractive()
                    MoEAnalyticsHelper.trackEvent(
                        context,
                        "MOE_CARD_DELIVERED",
                        properties,
                        sdkInstance.instanceMeta.instanceId
                    )
                    // Clearing the new flag after tracking keeps the delivered event to one per
                    // card; if an exception stops the loop, cards already handled stay cleared and
                    // the rest stay new.
                    repository.updateNewCardState(card.cardId, false)
                }
            }
        } catch (e: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, e) { "$tag trackCardDelivered() : " }
        }
    }

    /**
     * Called on Logout
     */
    fun onLogout(context: Context) {
        try {
            sdkInstance.logger.log { "$tag onLogout() : " }

            val repository = CardInstanceProvider.getRepositoryForInstance(context, sdkInstance)

            // These run before clearData, so deletions and stats are pushed out before the stored
            // data is wiped.
            repository.persistAndSyncDeletedCards()
            repository.persistAndSyncCardStats()
            repository.clearData()

            val cardCache = CardInstanceProvider.getCacheForInstance(sdkInstance)
            cardCache.deletedCards.clear()
            cardCache.appSessionCards.clear()
            cardCache.inboxSessionCards.clear()
        } catch (e: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, e) { "$tag onLogout() : " }
        }
    }

    /**
     * Update the state of the card in local storage.
     * @param card Card object containing the changed properties
     */
    fun updateCardState(context: Context, card: Card) {
        try {
            sdkInstance.logger.log { "$tag updateCardState() : " + card }
            CardInstanceProvider.getRepositoryForInstance(context, sdkInstance).updateCardState(
                card.cardId,
                card.metaData.campaignState,
                card.metaData.isPinned,
                card.metaData.deletionTime
            )
        } catch (e: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, e) { "$tag updateCardState() : " }
        }
    }

    /**
     * To be called when SDK receives impression for card.
     * @param card Card object containing the changed properties
     */
    fun onCardShown(context: Context, card: Card) {
        sdkInstance.logger.log { "$tag onCardShown() : Card $card" }
        val cardCache = CardInstanceProvider.getCacheForInstance(sdkInstance)
        // An impression counts once per inbox session: a card already in inboxSessionCards returns
        // here without counting or tracking.
        if (cardCache.inboxSessionCards.contains(card.cardId)) return

        // Counts are changed on the caller's Card object and only reach storage through
        // updateCardState below.
        card.metaData.campaignState.localShowCount += 1
        card.metaData.campaignState.totalShowCount += 1
        // A firstSeen of -1 marks a card never seen before, so the first-seen and expiry times are
        // set only on its first impression.
        if (card.metaData.campaignState.firstSeen == -1L) {
            updateFirstSeen(card)
        }
        cardCache.inboxSessionCards.add(card.cardId)
        cardCache.appSessionCards.add(card.cardId)
        // This must follow updateFirstSeen so the new deletionTime is stored; failures here are
        // logged inside updateCardState, while errors in the cache or tracking steps reach the
        // caller.
        updateCardState(context, card)
        trackCardImpression(context, card)
    }

    private fun updateFirstSeen(card: Card) {
        card.metaData.campaignState.firstSeen = currentSeconds()
        // An expireAfterSeen of -1 leaves deletionTime unchanged; otherwise expiry counts in
        // seconds from first sight, e.g. firstSeen 1000 and expireAfterSeen 86400 give
        // deletionTime 87400.
        if (card.metaData.displayControl.expireAfterSeen != -1L) {
            card.metaData.deletionTime =
                card.metaData.campaignState.firstSeen + card.metaData.displayControl.expireAfterSeen
        }
    }

    private fun trackCardImpression(context: Context, card: Card) {
        val properties = Properties()
        addMetaToEventProperties(card, properties)
        properties.setNonInteractive()
        MoEAnalyticsHelper.trackEvent(
            context,
            "MOE_CARD_IMPRESSION",
            properties,
            sdkInstance.instanceMeta.instanceId
        )
    }

    /**
     * Persists and syncs deleted cards and card stats
     */
    fun syncData(context: Context) {
        try {
            sdkInstance.logger.log { "$tag syncData() : " }
            val repository = CardInstanceProvider.getRepositoryForInstance(context, sdkInstance)
            repository.persistAndSyncDeletedCards()
            repository.persistAndSyncCardStats()
        } catch (e: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, e) { "$tag syncData() : " }
        }
    }

    /**
     * Clear out all local data and the session caches
     */
    fun clearData(context: Context) {
        try {
            sdkInstance.logger.log { "$tag clearData() : " }
            // Same reset as onLogout, but without persisting or syncing deleted cards and stats
            // first.
            CardInstanceProvider.getRepositoryForInstance(context, sdkInstance).clearData()

            val cardCache = CardInstanceProvider.getCacheForInstance(sdkInstance)
            cardCache.deletedCards.clear()
            cardCache.appSessionCards.clear()
            cardCache.inboxSessionCards.clear()
        } catch (e: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, e) { "$tag clearData() : " }
        }
    }
}
