/*
 * Stores the cards feature's state for one SDK instance. Sync bookkeeping, categories,
 * accessibility data and id sets go to key-value preferences, and card rows go to the CARDS table
 * of the instance's database. Every filtered card read passes through visibleCards and queryCards.
 * These add the shown, not-deleted condition and one fixed sort order, and they close the cursor
 * after MarshallingHelper turns it into models. deleteCard only flags a row, so rows leave the
 * table only through removeExpiredCards or clearData, and clearData also removes every preference
 * key defined here.
 */
package com.moengage.cards.core.internal.repository.local

import android.content.Context
import android.content.ContentValues
import com.moengage.campaigns.core.internal.utils.getIdentifiers
import com.moengage.campaigns.core.model.Identifiers
import com.moengage.cards.core.internal.TAG
import com.moengage.cards.core.internal.model.CardEntity
import com.moengage.cards.core.internal.model.SyncInterval
import com.moengage.cards.core.model.CampaignState
import com.moengage.cards.core.model.VisibilityStatus
import com.moengage.core.LogLevel
import com.moengage.core.internal.CoreInstanceProvider
import com.moengage.core.internal.CoreInternalHelper
import com.moengage.core.internal.global.GlobalCache
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.database.QueryParams
import com.moengage.core.internal.model.database.WhereClause
import com.moengage.core.internal.model.network.BaseRequest
import com.moengage.core.internal.storage.database.contract.CARDS_PROJECTION
import com.moengage.core.internal.utils.CoreUtils
import com.moengage.core.internal.utils.JsonObjectBuilder
import com.moengage.core.internal.utils.defaultJsonSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonPrimitive
import org.json.JSONObject

/**
 * Table name and preference keys. clearData removes the table rows and all eight keys in one call,
 * so a new key belongs in that call too.
 */
private const val TABLE_CARDS = "CARDS"
private const val KEY_LAST_CARD_SYNC_TIME = "cards_last_sync_time"
private const val KEY_LAST_STATS_SYNC_TIME = "cards_last_stats_sync_time"
private const val KEY_SYNC_INTERVAL = "cards_sync_interval"
private const val KEY_SHOW_ALL_TAB = "cards_show_all_tab"
private const val KEY_CATEGORIES = "cards_categories"
private const val KEY_ACCESSIBILITY = "cards_accessibility"
private const val KEY_DELETED_CARD_IDS = "cards_deleted_card_ids"
private const val KEY_SHOWN_CARD_IDS = "cards_shown_card_ids"

/** Seconds between syncs until the backend has sent its intervals. */
private const val DEFAULT_SYNC_INTERVAL = 900L

/**
 * Base filter for displayable cards. visibleCards binds its one placeholder to
 * VisibilityStatus.SHOW.name, and any extra condition is appended after it, so extra placeholders
 * follow that first argument.
 */
private const val VISIBLE_CARDS = "visibility_status = ? AND is_deleted = 0"
/**
 * Pinned cards come first, then higher priority, then the most recently updated. queryCards
 * applies this to every filtered read, including getCardById and the expiry lookup.
 */
private const val SORT_ORDER = "is_pinned DESC, priority DESC, last_updated_time DESC"

internal class LocalRepositoryImpl(
    private val context: Context,
    private val sdkInstance: SdkInstance
) : LocalRepository {

    private val tag = "${TAG}LocalRepositoryImpl"
    /**
     * Preferences and the database adapter come from one accessor built for this SDK instance, so
     * both stores are scoped to it.
     */
    private val dataAccessor = CoreInternalHelper.getDataAccessor(context, sdkInstance)
    private val preference = dataAccessor.preference
    private val dbAdapter = dataAccessor.dbAdapter
    private val marshallingHelper = MarshallingHelper(context, sdkInstance)
    /**
     * Id sets are saved as a JSON list of strings. getIdSet and addToIdSet both use this
     * serializer, so the stored form must stay a list.
     */
    private val idListSerializer = ListSerializer(String.serializer())

    override fun getBaseRequest(): BaseRequest =
        CoreInstanceProvider.getRepositoryForInstance(context, sdkInstance).getBaseRequest()

    /**
     * Builds the common query parameters from the SDK version, the app's version code and name
     * held in GlobalCache, and the platform type of the instance's base request. A new JSONObject
     * is made on each call.
     */
    override fun getQueryParams(): JsonObjectBuilder {
        val appMeta = GlobalCache.getAppMeta(context)
        return JsonObjectBuilder(
            JSONObject()
                .put("sdk_ver", CoreUtils.getSdkVersion())
                .put("app_version", appMeta.versionCode)
                .put("app_version_name", appMeta.versionName)
                .put("os", getBaseRequest().platformInfo.platformType)
        )
    }

    /**
     * Calls the top-level getIdentifiers imported from the campaigns utils with this context and
     * instance, not this method, so there is no recursion.
     */
    override fun getIdentifiers(): Identifiers? = getIdentifiers(context, sdkInstance)

    /**
     * Returns 0 when no sync time is stored, as after clearData.
     */
    override fun getLastCardSyncTime(): Long = preference.getLong(KEY_LAST_CARD_SYNC_TIME, 0)

    override fun storeLastCardSyncTime(time: Long) = preference.putLong(KEY_LAST_CARD_SYNC_TIME, time)

    override fun getLastStatsSyncTime(): Long = preference.getLong(KEY_LAST_STATS_SYNC_TIME, 0)

    override fun storeLastStatsSyncTime(time: Long) = preference.putLong(KEY_LAST_STATS_SYNC_TIME, time)

    /**
     * With nothing stored, all four SyncInterval values are 900 seconds. Unlike getIdSet, this
     * method does not catch a stored value that fails to decode, so the error reaches the caller.
     */
    override fun getSyncInterval(): SyncInterval =
        preference.getString(KEY_SYNC_INTERVAL, null)?.let {
            defaultJsonSerializer.decodeFromString(SyncInterval.serializer(), it)
        } ?: SyncInterval(DEFAULT_SYNC_INTERVAL, DEFAULT_SYNC_INTERVAL, DEFAULT_SYNC_INTERVAL, DEFAULT_SYNC_INTERVAL)

    override fun storeSyncInterval(syncInterval: SyncInterval) =
        preference.putString(KEY_SYNC_INTERVAL, defaultJsonSerializer.encodeToString(SyncInterval.serializer(), syncInterval))

    override fun isShowAllTabEnabled(): Boolean = preference.getBoolean(KEY_SHOW_ALL_TAB, false)

    override fun storeShowAllTabState(shouldShowAllTab: Boolean) = preference.putBoolean(KEY_SHOW_ALL_TAB, shouldShowAllTab)

    /**
     * Reads the JSON array text written by storeCategories and takes each element's primitive
     * content. For example, ["Offers","News"] gives Offers and News, and a missing key gives an
     * empty list.
     */
    override fun getCategories(): List<String> =
        preference.getString(KEY_CATEGORIES, null)?.let { categories ->
            defaultJsonSerializer.decodeFromString(JsonArray.serializer(), categories).map { it.jsonPrimitive.content }
        } ?: emptyList()

    override fun storeCategories(categories: JsonArray) = preference.putString(KEY_CATEGORIES, categories.toString())

    override fun getCardsAccessibilityData(): String? = preference.getString(KEY_ACCESSIBILITY, null)

    override fun storeCardsAccessibilityData(accessibilityData: String) =
        preference.putString(KEY_ACCESSIBILITY, accessibilityData)

    override fun getDeletedCardIds(): Set<String> = getIdSet(KEY_DELETED_CARD_IDS)

    /**
     * Merges the ids into those already stored rather than replacing them.
     */
    override fun saveDeletedCardId(cardIds: Set<String>) = addToIdSet(KEY_DELETED_CARD_IDS, cardIds)

    override fun clearDeletedIds() = preference.removeKeys(KEY_DELETED_CARD_IDS)

    override fun getShownCards(): Set<String> = getIdSet(KEY_SHOWN_CARD_IDS)

    override fun storeShownCards(cardIds: Set<String>) = addToIdSet(KEY_SHOWN_CARD_IDS, cardIds)

    override fun clearShownCards() = preference.removeKeys(KEY_SHOWN_CARD_IDS)

    /**
     * Has no where clause, so ids of hidden and flagged-deleted rows are included too.
     */
    override fun getCardIds(): List<String> =
        dbAdapter.query(TABLE_CARDS, QueryParams(arrayOf("card_id"))).use {
            marshallingHelper.cardIdListFromCursor(it)
        }

    /**
     * Reads every row with the full projection and no filter or order, unlike the visibleCards
     * readers.
     */
    override fun getAllCards(): Map<String, CardEntity> =
        dbAdapter.query(TABLE_CARDS, QueryParams(CARDS_PROJECTION)).use { marshallingHelper.cardMapFromCursor(it) }

    /**
     * getCards, getAllActiveCards and getVisibleCards all run the same query: shown, not-deleted
     * cards in SORT_ORDER.
     */
    override fun getCards(): List<CardEntity> = visibleCards()

    override fun getAllActiveCards(): List<CardEntity> = visibleCards()

    override fun getVisibleCards(): List<CardEntity> = visibleCards()

    /**
     * The leading space and AND extend the base filter to "visibility_status = ? AND is_deleted =
     * 0 AND is_new_card = 1".
     */
    override fun getNewCards(): List<CardEntity> = visibleCards(" AND is_new_card = 1")

    /**
     * The category is bound second, after SHOW, which matches the order of the placeholders in the
     * clause.
     */
    override fun getCardsForCategory(category: String): List<CardEntity> =
        visibleCards(" AND category = ?", category)

    override fun getPinnedCards(): List<CardEntity> = visibleCards(" AND is_pinned = 1")

    override fun getPinnedCardsForCategory(category: String): List<CardEntity> =
        visibleCards(" AND is_pinned = 1 AND category = ?", category)

    /**
     * Matches on card_id alone, without the visibility filter, so hidden or flagged-deleted cards
     * are still found. Returns null when no row matches.
     */
    override fun getCardById(cardId: String): CardEntity? =
        queryCards(WhereClause("card_id = ?", arrayOf(cardId))).firstOrNull()

    /**
     * New cards are inserted, and each updated card overwrites the row with the same card_id. An
     * update whose id has no row changes nothing, so the caller must split the two lists
     * correctly.
     */
    override fun addOrUpdateCards(newCards: List<CardEntity>, updatedCards: List<CardEntity>) {
        sdkInstance.logger.log { "$tag addOrUpdateCards() : new: ${newCards.size}, updated: ${updatedCards.size}" }
        newCards.forEach { dbAdapter.insert(TABLE_CARDS, marshallingHelper.cardModelToContentValues(it)) }
        updatedCards.forEach {
            dbAdapter.update(TABLE_CARDS, marshallingHelper.cardModelToContentValues(it), byCardId(it.cardId))
        }
    }

    /**
     * Writes the campaign state columns plus the pin flag and deletion time in one update of the
     * card's row. A deletion time of -1 keeps the card out of expiredBefore.
     */
    override fun updateCardState(cardId: String, campaignState: CampaignState, isPinned: Boolean, deletionTime: Long) {
        val values = marshallingHelper.campaignStateToContentValues(campaignState).apply {
            put("is_pinned", if (isPinned) 1 else 0)
            put("deletion_time", deletionTime)
        }
        dbAdapter.update(TABLE_CARDS, values, byCardId(cardId))
    }

    override fun updateNewCardState(cardId: String, isNewCard: Boolean) {
        dbAdapter.update(TABLE_CARDS, contentValuesOf("is_new_card", if (isNewCard) 1 else 0), byCardId(cardId))
    }

    /**
     * Soft delete: the row keeps is_deleted = 1, which VISIBLE_CARDS excludes. getCardById,
     * getAllCards and getCardIds still return it.
     */
    override fun deleteCard(cardId: String) {
        dbAdapter.update(TABLE_CARDS, contentValuesOf("is_deleted", 1), byCardId(cardId))
    }

    /**
     * Uses the same clause that removeExpiredCards deletes by. Called first with the same time, it
     * lists the ids that removal will drop.
     */
    override fun getCampaignsEligibleForDeletion(currentTime: Long): List<String> =
        queryCards(expiredBefore(currentTime)).map { it.cardId }

    override fun removeExpiredCards(currentTime: Long) {
        dbAdapter.delete(TABLE_CARDS, expiredBefore(currentTime))
    }

    override fun clearData() {
        sdkInstance.logger.log { "$tag clearData() : " }
        dbAdapter.deleteAll(TABLE_CARDS)
        preference.removeKeys(
            KEY_LAST_CARD_SYNC_TIME, KEY_LAST_STATS_SYNC_TIME, KEY_SYNC_INTERVAL, KEY_SHOW_ALL_TAB,
            KEY_CATEGORIES, KEY_ACCESSIBILITY, KEY_DELETED_CARD_IDS, KEY_SHOWN_CARD_IDS
        )
    }

    /**
     * Binds SHOW's enum name first and then the arguments in order. With no condition, the clause
     * is just the base filter.
     */
    private fun visibleCards(condition: String = "", vararg arguments: String): List<CardEntity> =
        queryCards(WhereClause(VISIBLE_CARDS + condition, arrayOf(VisibilityStatus.SHOW.name, *arguments)))

    private fun queryCards(whereClause: WhereClause): List<CardEntity> =
        dbAdapter.query(TABLE_CARDS, QueryParams(CARDS_PROJECTION, whereClause, SORT_ORDER)).use {
            marshallingHelper.cardListFromCursor(it)
        }

    /**
     * -1 marks a card that never expires and is excluded. For example, with time 1000, a
     * deletion_time of 999 matches, while 1000 and -1 do not.
     */
    private fun expiredBefore(time: Long) =
        WhereClause("deletion_time != -1 AND deletion_time < ?", arrayOf(time.toString()))

    private fun byCardId(cardId: String) = WhereClause("card_id = ?", arrayOf(cardId))

    private fun contentValuesOf(column: String, value: Int) =
        ContentValues().apply { put(column, value) }

    /**
     * Decoding into a set collapses duplicates. A missing key gives an empty set, and a value that
     * fails to decode also gives an empty set, logged as an error.
     */
    private fun getIdSet(key: String): Set<String> =
        try {
            preference.getString(key, null)?.let { defaultJsonSerializer.decodeFromString(idListSerializer, it).toSet() }
                ?: emptySet()
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag getIdSet() : $key" }
            emptySet()
        }

    /**
     * An empty input returns early, so storage is left untouched. Otherwise the stored ids and the
     * new ones are unioned and the whole list is written back. Because getIdSet yields an empty
     * set on a decode failure, a value that cannot be read is replaced by just the new ids.
     */
    private fun addToIdSet(key: String, cardIds: Set<String>) {
        if (cardIds.isEmpty()) return
        preference.putString(key, defaultJsonSerializer.encodeToString(idListSerializer, (getIdSet(key) + cardIds).toList()))
    }
}
