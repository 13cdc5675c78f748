/*
 * Exposes the cards feature for one SDK instance by delegating to the repository, controller and
 * cache that CardInstanceProvider keeps for that instance. Count and card-list lookups come in two
 * forms. The blocking form catches every error and returns zero or an empty list. The async form
 * runs the blocking one on the instance's task handler and posts the result to the main thread.
 * Deleting, clicking and opening the inbox also track analytics events. Inbox open and
 * pull-to-refresh both end in a controller sync and differ only in the SyncType passed.
 */
package com.moengage.cards.core.internal

import android.content.Context
import com.moengage.campaigns.core.model.AccessibilityData
import com.moengage.cards.core.internal.repository.CardParser
import com.moengage.cards.core.listener.CardAvailableListener
import com.moengage.cards.core.listener.NewCardCountAvailableListener
import com.moengage.cards.core.listener.SyncCompleteListener
import com.moengage.cards.core.listener.UnClickedCountListener
import com.moengage.cards.core.model.Card
import com.moengage.cards.core.model.CardData
import com.moengage.cards.core.model.CardInfo
import com.moengage.cards.core.model.NewCardCountData
import com.moengage.cards.core.model.UnClickedCountData
import com.moengage.cards.core.model.enums.CardStaticImageType
import com.moengage.cards.core.model.enums.SyncType
import com.moengage.core.LogLevel
import com.moengage.core.Properties
import com.moengage.core.analytics.MoEAnalyticsHelper
import com.moengage.core.internal.global.GlobalResources
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.utils.accountMetaForInstance

internal class CardHelperInternal {

    private val tag = TAG + "CardHelperInternal"

    /**
     * Accepts a callback and provides [UnClickedCountData] asynchronously
     * @param    context               Application's context
     * @property sdkInstance           SdkInstance
     * @param    listener              it would give callback to [listener] asynchronously once job is done
     */
    fun getUnClickedCardCountAsync(
        context: Context,
        sdkInstance: SdkInstance,
        listener: UnClickedCountListener
    ) {
        // The outer catch only covers submitting the job; failures inside the job hit the inner
        // catch, so no exception reaches the caller or the worker thread.
        try {
            sdkInstance.logger.log {
                "$tag getUnClickedCardCountAsync() : Will get un-clicked card count and provide callback."
            }
            sdkInstance.taskHandler.submitRunnable {
                try {
                    // Runs on the task handler thread. getUnClickedCardCount already falls back to
                    // 0 on its own errors, so the inner catch mainly guards the post.
                    val unClickedCardCount = getUnClickedCardCount(context, sdkInstance)

                    // The listener is called on the main thread so it can touch UI; if anything
                    // before this throws, the listener is never called at all.
                    GlobalResources.mainThread.post {
                        // UI thread
                        listener.onCountAvailable(unClickedCardCount)
                    }
                } catch (e: Throwable) {
                    sdkInstance.logger.log(LogLevel.ERROR, e) {
                        "$tag getUnClickedCardCountAsync() : "
                    }
                }
            }
        } catch (e: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, e) {
                "$tag getUnClickedCardCountAsync() : "
            }
        }
    }

    /**
     * Accepts a context and return count of un-clicked cards (cards without action performed)
     * @param    context               Application's context
     * @property sdkInstance           SdkInstance
     */
    fun getUnClickedCardCount(
        context: Context,
        sdkInstance: SdkInstance
    ): UnClickedCountData {
        return try {
            // The repository is built on the first call for this instance id, so the context only
            // matters then; later calls reuse the cached one.
            val unClickedCount =
                CardInstanceProvider.getRepositoryForInstance(context, sdkInstance).getUnClickedCount()

            UnClickedCountData(sdkInstance.accountMetaForInstance(), unClickedCount)
        } catch (e: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, e) {
                "$tag getUnClickedCardCount() : "
            }
            // Any failure yields a count of 0, so callers cannot tell an error apart from having
            // no un-clicked cards.
            UnClickedCountData(sdkInstance.accountMetaForInstance(), 0L)
        }
    }

    /**
     * Accepts a callback and provides [NewCardCountData] asynchronously
     * @param    context               Application's context
     * @property sdkInstance           SdkInstance
     * @param    listener              it would give callback to [listener] asynchronously once job is done
     */
    fun getNewCardCountAsync(
        context: Context,
        sdkInstance: SdkInstance,
        listener: NewCardCountAvailableListener
    ) {
        try {
            sdkInstance.logger.log {
                "$tag getNewCardCountAsync() : Will get new card and provide callback"
            }
            // Same flow as getUnClickedCardCountAsync: count on the task handler, callback posted
            // to the main thread, errors only logged.
            sdkInstance.taskHandler.submitRunnable {
                try {
                    val newCardCount = getNewCardCount(context, sdkInstance)

                    GlobalResources.mainThread.post {
                        // UI thread
                        listener.onCountAvailable(newCardCount)
                    }
                } catch (e: Throwable) {
                    sdkInstance.logger.log(LogLevel.ERROR, e) {
                        "$tag getNewCardCountAsync() : "
                    }
                }
            }
        } catch (e: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, e) {
                "$tag getNewCardCountAsync() : "
            }
        }
    }

    /**
     * Accepts a context and return count of new cards delivered to the device
     * @param    context               Application's context
     * @property sdkInstance           SdkInstance
     */
    fun getNewCardCount(context: Context, sdkInstance: SdkInstance): NewCardCountData {
        return try {
            val newCardCount = CardInstanceProvider.getRepositoryForInstance(context, sdkInstance).getNewCardCount()
            NewCardCountData(sdkInstance.accountMetaForInstance(), newCardCount)
        } catch (e: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, e) {
                "$tag getNewCardCount() : "
            }
            // Same fallback as the un-clicked count: errors report 0 new cards.
            NewCardCountData(sdkInstance.accountMetaForInstance(), 0L)
        }
    }

    /**
     * Deletes the given cards in the background and tracks the dismissal of each card.
     */
    fun deleteCard(context: Context, sdkInstance: SdkInstance, cards: List<Card>) {
        try {
            // All cards are handled in one background job, in list order. If a delete or a
            // tracking call throws, the loop stops there. Earlier cards stay deleted, and later
            // ones are neither deleted nor tracked.
            sdkInstance.taskHandler.submitRunnable {
                try {
                    for (card in cards) {
                        CardInstanceProvider.getRepositoryForInstance(context, sdkInstance).deleteCard(card.cardId)
                        // The id is also recorded in the instance cache's deletedCards after the
                        // stored card is removed.
                        CardInstanceProvider.getCacheForInstance(sdkInstance).deletedCards.add(card.cardId)
                        // The dismissal event is tracked only after both the delete and the cache
                        // update succeeded for this card.
                        trackCardDeleted(context, sdkInstance, card)
                    }
                } catch (e: Throwable) {
                    sdkInstance.logger.log(LogLevel.ERROR, e) {
                        "$tag deleteCard() : "
                    }
                }
            }
        } catch (e: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, e) {
                "$tag deleteCard() : "
            }
        }
    }

    /**
     * Has no own try/catch; a failure propagates into deleteCard's loop and stops the remaining
     * deletions.
     */
    private fun trackCardDeleted(context: Context, sdkInstance: SdkInstance, card: Card) {
        val properties = Properties()
        addMetaToEventProperties(card, properties)
        MoEAnalyticsHelper.trackEvent(
            context,
            "MOE_CARD_DISMISSED",
            properties,
            sdkInstance.instanceMeta.instanceId
        )
    }

    /**
     * Provides the cards of the given category asynchronously; does nothing for a blank category.
     */
    fun getCardForCategoryAsync(
        context: Context,
        sdkInstance: SdkInstance,
        category: String,
        listener: CardAvailableListener
    ) {
        try {
            // For a blank category the listener is never called, unlike getCardForCategory, which
            // returns an empty CardData.
            if (category.isBlank()) {
                return
            }

            sdkInstance.taskHandler.submitRunnable {
                try {
                    val cards = getCardForCategory(context, sdkInstance, category)

                    GlobalResources.mainThread.post {
                        // UI thread
                        listener.onCardAvailable(cards)
                    }
                } catch (e: Throwable) {
                    sdkInstance.logger.log(LogLevel.ERROR, e) {
                        "$tag getCardForCategoryAsync() : "
                    }
                }
            }
        } catch (e: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, e) {
                "$tag getCardForCategoryAsync() : "
            }
        }
    }

    /**
     * Loads the accessibility data before checking the category, so blank categories and failed
     * lookups still carry whatever accessibility map was fetched.
     */
    fun getCardForCategory(
        context: Context,
        sdkInstance: SdkInstance,
        category: String
    ): CardData {
        // Starts empty so the catch branch still has a map to return if fetchAccessibilityData
        // itself throws.
        var accessibilityMap = mapOf<CardStaticImageType, AccessibilityData>()
        // Sits outside the try, so a failure while creating the repository propagates to the
        // caller instead of returning empty data.
        val repository = CardInstanceProvider.getRepositoryForInstance(context, sdkInstance)
        return try {
            accessibilityMap = repository.fetchAccessibilityData()
            // A category such as "   " returns no cards but keeps the fetched accessibility map.
            if (category.isBlank()) {
                return CardData(
                    sdkInstance.accountMetaForInstance(),
                    emptyList(),
                    accessibilityMap
                )
            }
            val cards = repository.cardsByCategory(category)
            // Turns the stored rows for the category into Card objects before wrapping them with
            // the account meta.
            val cardList = CardParser(sdkInstance.logger).cardTemplateFromMeta(cards)
            CardData(sdkInstance.accountMetaForInstance(), cardList, accessibilityMap)
        } catch (e: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, e) {
                "$tag getCardForCategory() : "
            }
            CardData(sdkInstance.accountMetaForInstance(), emptyList(), accessibilityMap)
        }
    }

    fun trackCardClicked(context: Context, sdkInstance: SdkInstance, card: Card, widgetId: Int) {
        try {
            val properties = Properties()
            addMetaToEventProperties(card, properties)
            // -1 means no widget; for example, widgetId 3 adds moe_widget_id = 3, while -1 adds no
            // attribute.
            if (widgetId != -1) {
                properties.addAttribute("moe_widget_id", widgetId)
            }
            MoEAnalyticsHelper.trackEvent(
                context,
                "MOE_CARD_CLICKED",
                properties,
                sdkInstance.instanceMeta.instanceId
            )
            // The card is marked clicked and unpinned only after the event is tracked, then
            // persisted through the controller; if tracking throws, this state change is skipped.
            card.metaData.campaignState.isClicked = true
            card.metaData.isPinned = false
            CardInstanceProvider.getControllerForInstance(sdkInstance).updateCardState(context, card)
        } catch (e: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, e) {
                "$tag trackCardClicked() : "
            }
        }
    }

    /**
     * Has no try/catch, so controller errors reach the caller.
     */
    fun trackCardDelivered(context: Context, sdkInstance: SdkInstance) {
        CardInstanceProvider.getControllerForInstance(sdkInstance).trackCardDelivered(context)
    }

    fun onCardSectionUnloaded(sdkInstance: SdkInstance) {
        try {
            sdkInstance.logger.log {
                "$tag onInboxGoingToBackground() : "
            }
            // Clearing inboxSessionCards resets the per-inbox-session card set, so the next load
            // of the section starts empty.
            CardInstanceProvider.getCacheForInstance(sdkInstance).inboxSessionCards.clear()
        } catch (e: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, e) {
                "$tag onInboxGoingToBackground() : "
            }
        }
    }

    /**
     * Returns an empty list when the repository throws, the same as when there are no categories.
     */
    fun getCardCategories(context: Context, sdkInstance: SdkInstance): List<String> {
        try {
            return CardInstanceProvider.getRepositoryForInstance(context, sdkInstance).getCategories()
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) {
                "$tag getCardCategories() : "
            }
        }
        return emptyList()
    }

    fun cardShown(context: Context, sdkInstance: SdkInstance, card: Card) {
        CardInstanceProvider.getControllerForInstance(sdkInstance).onCardShown(context, card)
    }

    /**
     * Order matters here: the inbox-clicked event is tracked first, then pending deliveries, then
     * a sync of type INBOX_OPEN is started that reports to the listener. None of it is wrapped in
     * try/catch.
     */
    fun onCardSectionLoaded(
        context: Context,
        sdkInstance: SdkInstance,
        listener: SyncCompleteListener
    ) {
        sdkInstance.logger.log { "$tag onInboxOpen() : " }

        MoEAnalyticsHelper.trackEvent(
            context, "MOE_CARD_INBOX_CLICKED", Properties(), sdkInstance.instanceMeta.instanceId
        )

        // Both controller lookups return the same cached instance for this instance id.
        CardInstanceProvider.getControllerForInstance(sdkInstance).trackCardDelivered(context)

        CardInstanceProvider.getControllerForInstance(sdkInstance).syncCards(context, SyncType.INBOX_OPEN, listener)
    }

    /**
     * Same sync as inbox open, but tagged PULL_TO_REFRESH and without tracking any event.
     */
    fun refreshCards(context: Context, sdkInstance: SdkInstance, listener: SyncCompleteListener) {
        CardInstanceProvider.getControllerForInstance(sdkInstance)
            .syncCards(context, SyncType.PULL_TO_REFRESH, listener)
    }

    /**
     * Has no error handling, so any repository or controller failure propagates. Active cards come
     * from the controller, while categories, the show-all-tab flag and the accessibility data are
     * read from the repository.
     */
    fun getCardInfo(context: Context, sdkInstance: SdkInstance): CardInfo {
        val cardRepository = CardInstanceProvider.getRepositoryForInstance(context, sdkInstance)
        return CardInfo(
            sdkInstance.accountMetaForInstance(),
            cardRepository.getCategories(),
            cardRepository.isShowAllTabEnabled(),
            CardInstanceProvider.getControllerForInstance(sdkInstance).getAllActiveCards(context),
            cardRepository.fetchAccessibilityData()
        )
    }
}
