package com.moengage.cards.core.internal.repository.local

import com.moengage.campaigns.core.model.Identifiers
import com.moengage.cards.core.internal.model.CardEntity
import com.moengage.cards.core.internal.model.SyncInterval
import com.moengage.cards.core.model.CampaignState
import com.moengage.core.internal.model.network.BaseRequest
import com.moengage.core.internal.utils.JsonObjectBuilder
import kotlinx.serialization.json.JsonArray

/**
 * Card storage of one SDK instance: the cards table and the module's preferences. Times are in
 * seconds. Lists hold only cards that are shown and not deleted, pinned cards first, then by
 * priority and latest update.
 */
internal interface LocalRepository {

    fun getBaseRequest(): BaseRequest

    /** The app and SDK details every cards request carries. */
    fun getQueryParams(): JsonObjectBuilder

    fun getIdentifiers(): Identifiers?

    fun getLastCardSyncTime(): Long

    /**
     * In seconds, like every time in this repository.
     */
    fun storeLastCardSyncTime(time: Long)

    fun getLastStatsSyncTime(): Long

    fun storeLastStatsSyncTime(time: Long)

    fun getSyncInterval(): SyncInterval

    fun storeSyncInterval(syncInterval: SyncInterval)

    fun isShowAllTabEnabled(): Boolean

    fun storeShowAllTabState(shouldShowAllTab: Boolean)

    fun getCategories(): List<String>

    fun storeCategories(categories: JsonArray)

    fun getCardsAccessibilityData(): String?

    fun storeCardsAccessibilityData(accessibilityData: String)

    /** Ids of deleted cards not yet sent to the backend. */
    fun getDeletedCardIds(): Set<String>

    fun saveDeletedCardId(cardIds: Set<String>)

    fun clearDeletedIds()

    /** Ids of cards whose stats are not yet sent to the backend. */
    fun getShownCards(): Set<String>

    fun storeShownCards(cardIds: Set<String>)

    fun clearShownCards()

    /** Every stored card id, deleted ones included. */
    fun getCardIds(): List<String>

    /** Every stored card by card id, deleted and hidden ones included. */
    fun getAllCards(): Map<String, CardEntity>

    fun getCards(): List<CardEntity>

    fun getAllActiveCards(): List<CardEntity>

    fun getVisibleCards(): List<CardEntity>

    fun getNewCards(): List<CardEntity>

    fun getCardsForCategory(category: String): List<CardEntity>

    fun getPinnedCards(): List<CardEntity>

    fun getPinnedCardsForCategory(category: String): List<CardEntity>

    fun getCardById(cardId: String): CardEntity?

    fun addOrUpdateCards(newCards: List<CardEntity>, updatedCards: List<CardEntity>)

    /**
     * deletionTime is in seconds.
     */
    fun updateCardState(cardId: String, campaignState: CampaignState, isPinned: Boolean, deletionTime: Long)

    fun updateNewCardState(cardId: String, isNewCard: Boolean)

    /** Marks the card deleted, so a later sync that still carries it does not show it again. */
    fun deleteCard(cardId: String)

    /** Ids of the cards whose deletion time has passed at [currentTime]. */
    fun getCampaignsEligibleForDeletion(currentTime: Long): List<String>

    /**
     * [currentTime] is in seconds and must be on the same clock as the stored deletion times.
     */
    fun removeExpiredCards(currentTime: Long)

    /** Drops every card and every card preference. */
    fun clearData()
}
