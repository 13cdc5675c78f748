/*
 * Syncs card campaigns from the server into local storage and answers display queries such as
 * cards per category, unread counts and accessibility data. Calls not overridden here go straight
 * to the local or remote repository through delegation. The overridden getters add a check on
 * whether the module is enabled. A per-instance cache from CardInstanceProvider carries state
 * between calls: a sync adds expired card ids to deletedCards and newly stored card ids to
 * appSessionCards. persistAndSyncDeletedCards and persistAndSyncCardStats later move those sets
 * into storage and upload them, so they are meant to run after syncs have filled the cache.
 */
package com.moengage.cards.core.internal.repository

import com.moengage.campaigns.core.model.AccessibilityData
import com.moengage.campaigns.core.model.Identifiers
import com.moengage.cards.core.internal.CardInstanceProvider
import com.moengage.cards.core.internal.accessibilityDataFromJson
import com.moengage.cards.core.internal.accessibilityDataToJson
import com.moengage.cards.core.internal.model.CardActivityData
import com.moengage.cards.core.internal.model.CardEntity
import com.moengage.cards.core.internal.model.CardMeta
import com.moengage.cards.core.internal.model.CardPayload
import com.moengage.cards.core.internal.model.StatsPayload
import com.moengage.cards.core.internal.model.SyncData
import com.moengage.cards.core.internal.model.SyncInterval
import com.moengage.cards.core.internal.model.network.DeleteCardsData
import com.moengage.cards.core.internal.model.network.DeleteCardsPayload
import com.moengage.cards.core.internal.model.network.DeleteRequest
import com.moengage.cards.core.internal.model.network.StatsRequest
import com.moengage.cards.core.internal.model.network.SyncCardsPayload
import com.moengage.cards.core.internal.model.network.SyncRequest
import com.moengage.cards.core.internal.repository.local.LocalRepository
import com.moengage.cards.core.internal.repository.remote.RemoteRepository
import com.moengage.cards.core.model.CampaignState
import com.moengage.cards.core.model.enums.CardStaticImageType
import com.moengage.cards.core.model.enums.SyncType
import com.moengage.core.internal.exception.NetworkRequestDisabledException
import com.moengage.core.LogLevel
import com.moengage.core.internal.model.NetworkResult
import com.moengage.core.internal.model.ResultFailure
import com.moengage.core.internal.model.ResultSuccess
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.network.BaseRequest
import com.moengage.core.internal.serializers.toJsonObject
import com.moengage.core.internal.state.isOperational
import com.moengage.core.internal.utils.CoreUtils
import com.moengage.core.internal.utils.JsonObjectBuilder
import com.moengage.core.internal.utils.currentMillis
import com.moengage.core.internal.utils.currentSeconds
import com.moengage.core.internal.utils.defaultJsonSerializer

import java.util.Locale

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/**
 * Unqualified calls such as getLastCardSyncTime or storeCategories resolve to localRepository, and
 * calls such as syncCards(SyncRequest) resolve to remoteRepository. Only getCategories and
 * isShowAllTabEnabled are overridden, to return empty values while the module is disabled.
 */
internal class CardRepository(
    private val remoteRepository: RemoteRepository,
    private val localRepository: LocalRepository,
    private val sdkInstance: SdkInstance
) : RemoteRepository by remoteRepository, LocalRepository by localRepository {
    /**
     * Prefix put on every log line written by this class.
     */
    private val tag = "CardsCore_3.3.0_CardRepository"

    /**
     * Returns true if cards were added, updated or deleted during the sync, false otherwise.
     */
    fun syncCards(syncType: SyncType, identifiers: JsonObject?): Boolean {
        // Locks on the class object rather than this instance, so syncs from every CardRepository,
        // across all SDK instances, run one at a time and never merge against the same stored
        // state at once.
        synchronized(CardRepository::class.java) {
            if (!isModuleEnabled()) {
                // Throws instead of returning false, so a caller can tell a disabled account apart
                // from a sync that changed nothing.
                throw NetworkRequestDisabledException("Account/SDK disabled.")
            }
            sdkInstance.logger.log {
                "$tag syncCards() : Will try to sync cards, type: $syncType identifiers: $identifiers, Last Sync Time: " +
                        "${getLastCardSyncTime()},  Sync Interval: ${getSyncInterval()}"
            }
            val evaluator = Evaluator(sdkInstance.logger)
            // Captured once in seconds and reused for the due check, the stored last sync time and
            // the expiry purge, so all three see the same moment; display checks elsewhere use
            // milliseconds instead.
            val time = currentSeconds()
            val cacheForInstance = CardInstanceProvider.getCacheForInstance(sdkInstance)

            // IMMEDIATE always syncs; other types ask the evaluator, passing the interval
            // configured for that type and whether this session has already synced.
            if (syncType != SyncType.IMMEDIATE
                && !evaluator.isCardSyncRequired(
                    hasCardsSynced = cacheForInstance.hasSyncedCardInSession,
                    syncInterval = syncIntervalForType(syncType, getSyncInterval()),
                    lastSyncTime = getLastCardSyncTime(),
                    currentTime = time
                )
            ) {
                sdkInstance.logger.log { "$tag syncCards() : Sync not required." }
                return false
            }
            sdkInstance.logger.log { "$tag syncCards() : Syncing Cards." }
            var isCardUpdated = false
            // prevSyncCardIds sends the ids stored locally along with the last sync time; blank or
            // null identifiers are sent as null rather than as an empty object.
            val syncRequest = SyncRequest(
                baseRequest = localRepository.getBaseRequest(),
                payload = SyncCardsPayload(
                    lastUpdatedTime = getLastCardSyncTime(),
                    prevSyncCardIds = localRepository.getCardIds(),
                    requestId = CoreUtils.getRequestId(),
                    platforms = listOf(getCardsPlatformValue(localRepository.getBaseRequest().platformInfo.platformType)),
                    uniqueId = localRepository.getBaseRequest().uniqueId,
                    queryParams = localRepository.getQueryParams().build().toJsonObject(),
                    osType = localRepository.getBaseRequest().platformInfo.osType,
                    identifiers = if (identifiers.isNullOrEmpty()) null else identifiers
                )
            )
            val response = remoteRepository.syncCards(syncRequest)
            // On failure nothing is stored, so the last sync time stays unchanged and the next
            // non-immediate call is evaluated against the same old time.
            if (response is ResultFailure) return false
            response as ResultSuccess<*>

            val syncResult: SyncData = response.data as SyncData

            // Stored only after a successful response. The interval is kept as before when the
            // server omits it.
            storeLastCardSyncTime(time)
            if (syncResult.syncInterval != null) {
                storeSyncInterval(syncResult.syncInterval)
            }
            storeShowAllTabState(syncResult.shouldShowAllTab)
            // Removing server-deleted campaigns counts as an update even when no new cards arrive.
            if (syncResult.deletedCampaigns.isNotEmpty()) {
                syncResult.deletedCampaigns.forEach {
                    deleteCard(it)
                }
                isCardUpdated = true
            }
            storeCategories(syncResult.categoriesList)
            storeAccessibilityData(syncResult.accessibilityData)
            // Runs before the stored cards are read below, so the merge only sees cards that
            // survived expiry; expiry removals do not set isCardUpdated.
            deleteExpiredCampaigns(time)

            // toMutableMap makes a separate map, so saveCards can remove matched entries without
            // touching the repository's own data.
            val storedCards = localRepository.getAllCards().toMutableMap()
            if (syncResult.cardList.isNotEmpty()) {
                saveCards(storedCards, syncResult.cardList, syncRequest)
                isCardUpdated = true
            }
            return isCardUpdated
        }
    }

    private fun deleteExpiredCampaigns(currentTime: Long) {
        val cacheForInstance = CardInstanceProvider.getCacheForInstance(sdkInstance)
        val ids = getCampaignsEligibleForDeletion(currentTime)

        if (ids.isNotEmpty()) {
            cacheForInstance.deletedCards.addAll(ids)
        }
        removeExpiredCards(currentTime)
    }

    /**
     * When nothing is stored, every payload is inserted as new and none of them is added to
     * appSessionCards. Otherwise each incoming card is merged into its stored entity when one
     * exists, or converted to a new entity, and those new ids are recorded for the session.
     */
    private fun saveCards(
        storedCards: MutableMap<String, CardEntity>,
        currentCards: List<CardPayload>,
        syncRequest: SyncRequest
    ) {
        val parser = CardParser(sdkInstance.logger)
        if (storedCards.isEmpty()) {
            // all cards are new cards
            val newCards = parser.cardPayloadToEntity(currentCards, syncRequest.uniqueId)
            addOrUpdateCards(newCards, emptyList())
            return
        }

        val newList = mutableListOf<CardEntity>()
        val updateList = mutableListOf<CardEntity>()
        currentCards.forEach {
            // Example: stored {A, B}, incoming [A, C]. A is merged and removed from the map, and C
            // becomes new. B is left in the map, which is not used afterwards.
            val card = storedCards[it.cardId]
            if (card != null) {
                val cardEntity = parser.updateExistingCard(it, card, syncRequest.uniqueId)
                storedCards.remove(it.cardId)
                updateList.add(cardEntity)
            } else {
                val cardEntity = parser.cardPayloadToEntity(it, syncRequest.uniqueId)
                // cardPayloadToEntity can return null for a payload, and such cards are dropped.
                cardEntity?.let { entity -> newList.add(entity) }
            }
        }

        // track newly added cards for the current app session
        newList.forEach {
            // These ids are later written as shown cards by persistAndSyncCardStats and reported
            // in the stats upload.
            val cacheForInstance = CardInstanceProvider.getCacheForInstance(sdkInstance)
            cacheForInstance.appSessionCards.add(it.cardId)
        }
        addOrUpdateCards(newList, updateList)
    }

    /**
     * Picks the interval field that matches the sync type, for the evaluator's due check.
     */
    private fun syncIntervalForType(syncType: SyncType, syncInterval: SyncInterval) =
        when (syncType) {
            SyncType.APP_OPEN -> syncInterval.appOpen
            SyncType.INBOX_OPEN -> syncInterval.appInbox
            SyncType.PULL_TO_REFRESH -> syncInterval.pullToRefresh
            SyncType.IMMEDIATE -> syncInterval.immediate
        }

    /**
     * Uploads the persisted deleted card ids as one entry tagged with the current uniqueId. The
     * ids are cleared only after a successful response, so a failed upload is retried on the next
     * call. Every exception is logged and swallowed.
     */
    private fun syncDeletedCards() {
        try {
            sdkInstance.logger.log { "$tag syncDeletedCards() : Will sync deleted cards." }
            if (!isModuleEnabled()) {
                return
            }
            val deletedCards = getDeletedCardIds()
            if (deletedCards.isEmpty()) {
                sdkInstance.logger.log { "$tag syncDeletedCards() : No cards to delete." }
                return
            }
            sdkInstance.logger.log { "$tag syncDeletedCards() : Deleting cards: $deletedCards" }
            val deleteRequest = DeleteRequest(
                baseRequest = getBaseRequest(),
                payload = DeleteCardsPayload(
                    requestId = CoreUtils.getRequestId(),
                    data = listOf(
                        DeleteCardsData(
                            uniqueIds = listOf(getBaseRequest().uniqueId),
                            cardIds = deletedCards.toList()
                        )
                    ),
                    queryParams = localRepository.getQueryParams().build().toJsonObject()
                )
            )
            val response = remoteRepository.syncDeletedCards(deleteRequest)
            if (response is ResultSuccess<*>) {
                clearDeletedIds()
            }
        } catch (e: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, e) { "$tag syncDeletedCards() : " }
        }
    }

    /**
     * "All" is a literal category that reads every card instead of filtering. The result holds the
     * first displayable pinned card, if any, followed by the other cards that are eligible right
     * now. Any error yields an empty list.
     */
    fun cardsByCategory(category: String): List<CardMeta> {
        try {
            sdkInstance.logger.log { "$tag cardsByCategory() : Fetching for category: $category" }
            if (!isModuleEnabled()) {
                sdkInstance.logger.log { "$tag cardsByCategory() : Account/SDK disabled, returning empty cards" }
                return emptyList()
            }

            val cardList = mutableListOf<CardMeta>()
            // At most one pinned card is returned, and it goes first; the filter below drops it from the
            // rest so it is not listed twice.
            val pinnedCard = getPinnedCardForCategory(category)
            if (pinnedCard != null) {
                cardList.add(pinnedCard)
            }

            val cardsForCategory = if (category == "All") {
                localRepository.getCards()
            } else {
                localRepository.getCardsForCategory(category)
            }
            sdkInstance.logger.log { "$tag cardsByCategory() : Cards for category $cardsForCategory" }
            // With no pinned card, pinnedCard?.cardId is null and all cards are kept.
            val filteredCards = cardsForCategory.filter { it.cardId != pinnedCard?.cardId }
            sdkInstance.logger.log { "$tag cardsByCategory() : Filtered Cards: $filteredCards" }
            val metaList = CardParser(sdkInstance.logger).cardMetaFromEntity(filteredCards)
            val evaluator = Evaluator(sdkInstance.logger)
            // Eligibility is judged at the current time in milliseconds, so a card that is stored
            // but expired or not yet live is left out.
            cardList.addAll(evaluator.getCardsEligibleForDisplay(metaList, currentMillis()))
            return cardList
        } catch (e: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, e) { "$tag cardsByCategory() : " }
            return emptyList()
        }
    }

    /**
     * Returns the first pinned card, in the order the local repository gives, that canShowCard
     * allows now. Example: pinned [P1 expired, P2 live] returns P2. It returns null when none
     * qualify or on error.
     */
    private fun getPinnedCardForCategory(category: String): CardMeta? {
        try {
            val pinnedCard = if (category == "All") {
                localRepository.getPinnedCards()
            } else {
                localRepository.getPinnedCardsForCategory(category)
            }
            if (pinnedCard.isEmpty()) {
                return null
            }
            val metaList = CardParser(sdkInstance.logger).cardMetaFromEntity(pinnedCard)
            val currentTime = currentMillis()
            val evaluator = Evaluator(sdkInstance.logger)
            metaList.forEach {
                if (evaluator.canShowCard(it, currentTime)) {
                    return it
                }
            }
        } catch (e: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, e) { "$tag getPinnedCardForCategory() : " }
        }
        return null
    }

    /**
     * Counts visible cards that are not clicked and can be shown at this moment. It returns 0 when
     * the module is disabled, when there are no cards, or on any error.
     */
    fun getUnClickedCount(): Long {
        try {
            sdkInstance.logger.log { "$tag getUnClickedCount() : Will fetch un-clicked count" }
            if (!isModuleEnabled()) {
                return 0
            }
            val cardList = localRepository.getVisibleCards()
            if (cardList.isEmpty()) {
                return 0
            }
            val parsedCards = CardParser(sdkInstance.logger).cardMetaFromEntity(cardList)
            val evaluator = Evaluator(sdkInstance.logger)
            val time = currentMillis()
            val filteredCards = parsedCards.filter {
                !it.campaignState.isClicked && evaluator.canShowCard(it, time)
            }
            return filteredCards.size.toLong()
        } catch (e: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, e) { "$tag getUnClickedCount() : " }
            return 0
        }
    }

    /**
     * Counts stored new cards that can still be shown now. Cards that are new but expired are not
     * counted.
     */
    fun getNewCardCount(): Long {
        try {
            sdkInstance.logger.log { "$tag getNewCardCount() : Will fetch new cards." }
            if (!isModuleEnabled()) {
                return 0
            }
            val cardList = localRepository.getNewCards()
            if (cardList.isEmpty()) {
                return 0
            }
            val metaList =
                CardParser(sdkInstance.logger).cardMetaFromEntity(cardList)
            val evaluator = Evaluator(sdkInstance.logger)
            val time = currentMillis()

            var count = 0L
            metaList.forEach {
                if (evaluator.canShowCard(it, time)) {
                    count++
                }
            }
            return count
        } catch (e: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, e) { "$tag getNewCardCount() : " }
            return 0
        }
    }

    /**
     * Builds stats for each stored shown id, skipping ids whose card no longer exists. Shown ids
     * are cleared and the stats sync time is recorded only after a successful upload. Unlike the
     * other helpers, exceptions here are not caught and reach the caller.
     */
    private fun syncCardStats() {
        sdkInstance.logger.log { "$tag syncCardStats() : Will sync stats now" }
        if (!isModuleEnabled()) {
            return
        }
        val cardIds = getShownCards()
        sdkInstance.logger.log { "$tag syncCardStats() : Will sync stats for ids: $cardIds" }
        if (cardIds.isNotEmpty()) {
            val list = mutableListOf<CardActivityData>()
            cardIds.forEach {
                val cardEntity = getCardById(it) ?: return@forEach
                list.add(statDataFromCard(cardEntity))
            }
            if (list.isEmpty()) {
                sdkInstance.logger.log { "$tag syncCardStats() : No stats to sync" }
                return
            }
            val statRequest = StatsRequest(
                baseRequest = getBaseRequest(),
                payload = StatsPayload(
                    requestId = CoreUtils.getRequestId(),
                    uniqueId = getBaseRequest().uniqueId,
                    identifiers = getIdentifiers(),
                    data = list,
                    queryParams = getQueryParams().build().toJsonObject()
                )
            )
            val result = remoteRepository.syncStats(statRequest)

            if (result is ResultSuccess<*>) {
                clearShownCards()
                storeLastStatsSyncTime(currentSeconds())
            }
        }
    }

    /**
     * takeIf turns unset values into null, so they are left out of the payload. Example:
     * localShowCount 0 becomes null while 3 stays 3, and isClicked false becomes null.
     */
    internal fun statDataFromCard(card: CardEntity): CardActivityData {
        return CardActivityData(
            cardId = card.cardId,
            showCount = card.campaignState.localShowCount.takeIf { it > 0 },
            firstReceived = card.campaignState.firstReceived.takeIf { it > 0 },
            firstSeen = card.campaignState.firstSeen.takeIf { it > 0 },
            isClickedOnBadge = card.campaignState.isClicked.takeIf { it }
        )
    }

    /**
     * The ids are saved to storage before the cache is cleared and the upload runs, so they
     * survive a failed or thrown upload and are sent again later.
     */
    fun persistAndSyncDeletedCards() {
        val cacheForInstance = CardInstanceProvider.getCacheForInstance(sdkInstance)
        saveDeletedCardId(cacheForInstance.deletedCards)
        cacheForInstance.deletedCards.clear()
        syncDeletedCards()
    }

    /**
     * Session card ids are persisted as shown cards, and then the cache is cleared even when it
     * was already empty. The upload reads from storage, so ids from earlier sessions are included
     * too.
     */
    fun persistAndSyncCardStats() {
        val cacheForInstance = CardInstanceProvider.getCacheForInstance(sdkInstance)
        if (cacheForInstance.appSessionCards.isNotEmpty()) {
            storeShownCards(cacheForInstance.appSessionCards)
        }
        cacheForInstance.appSessionCards.clear()
        syncCardStats()
    }

    /**
     * Requires both an operational SDK instance and the cards flag in the remote config.
     */
    private fun isModuleEnabled(): Boolean {
        val isEnabled =
            sdkInstance.isOperational() && sdkInstance.remoteConfig.moduleStatus.isCardsEnabled
        sdkInstance.logger.log { "$tag isModuleEnabled() : isEnabled? $isEnabled" }
        return isEnabled
    }

    /**
     * Unlike cardsByCategory, this gives pinned cards no special place, and exceptions are not
     * caught.
     */
    fun getActiveCards(): List<CardMeta> {
        if (!isModuleEnabled()) {
            sdkInstance.logger.log { "$tag getActiveCards() : Account/SDK disabled. returning Empty Cards" }
            return emptyList()
        }
        val cards = getAllActiveCards()
        val parser = CardParser(sdkInstance.logger)
        val cardMetaList = parser.cardMetaFromEntity(cards)
        val evaluator = Evaluator(sdkInstance.logger)
        val time = currentMillis()
        return evaluator.getCardsEligibleForDisplay(cardMetaList, time)
    }

    /**
     * The data is stored as a JSON string. A missing value or one that fails to parse gives an
     * empty map, not an error.
     */
    fun fetchAccessibilityData(): Map<CardStaticImageType, AccessibilityData> {
        sdkInstance.logger.log { "$tag fetchAccessibilityData() : Fetching Cards Accessibility Data" }
        if (!isModuleEnabled()) {
            sdkInstance.logger.log { "$tag fetchAccessibilityData() : Account/SDK disabled, returning empty data" }
            return emptyMap()
        }
        val accessibilityData = localRepository.getCardsAccessibilityData() ?: return emptyMap()
        return try {
            accessibilityDataFromJson(
                defaultJsonSerializer.decodeFromString(JsonObject.serializer(), accessibilityData)
            )
        } catch (e: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, e) { "$tag fetchAccessibilityData() : " }
            emptyMap()
        }
    }

    /**
     * Called on every successful sync, so an empty map from the server replaces previously stored
     * data.
     */
    internal fun storeAccessibilityData(accessibilityData: Map<CardStaticImageType, AccessibilityData>) {
        sdkInstance.logger.log { "$tag storeAccessibilityData() : $accessibilityData" }
        val serializedData = accessibilityDataToJson(accessibilityData)
        localRepository.storeCardsAccessibilityData(serializedData.toString())
    }

    /**
     * Override of the delegated getter that hides stored categories while the module is disabled.
     */
    override fun getCategories(): List<String> {
        if (!isModuleEnabled()) {
            sdkInstance.logger.log { "$tag getCategories() : Account/SDK disabled, returning empty data" }
            return emptyList()
        }
        return localRepository.getCategories()
    }

    override fun isShowAllTabEnabled(): Boolean {
        if (!isModuleEnabled()) {
            sdkInstance.logger.log { "$tag isShowAllTabEnabled() : Account/SDK disabled, returning false" }
            return false
        }
        return localRepository.isShowAllTabEnabled()
    }

    /**
     * "TV" is sent unchanged, and any other value is lowercased with Locale.ROOT so the result
     * does not depend on the device language. Example: "ANDROID" becomes "android".
     */
    private fun getCardsPlatformValue(platformType: String): String =
        when (platformType) {
            "TV" -> platformType
            else -> platformType.lowercase(Locale.ROOT)
        }

}
