/*
 * Converts card data between its stages: backend payloads become storable CardEntity values,
 * entities become CardMeta, and CardMeta or a serialized JSON card becomes a displayable Card with
 * a parsed Template. A fresh payload goes through cardPayloadToEntity, while a payload for an
 * already stored card goes through updateExistingCard, which merges it with the saved state. The
 * list methods convert each item on its own and drop any item whose conversion fails or yields
 * null. Across the code, -1 marks a time, expiry or id that is not known, and getTypedValue reads
 * typed fields from kotlinx JsonObject payloads.
 */
package com.moengage.cards.core.internal.repository

import com.moengage.cards.core.internal.model.CardEntity
import com.moengage.cards.core.internal.model.CardMeta
import com.moengage.cards.core.internal.model.CardPayload
import com.moengage.cards.core.internal.model.GlobalCampaignState
import com.moengage.cards.core.model.CampaignState
import com.moengage.cards.core.model.Card
import com.moengage.cards.core.model.DisplayControl
import com.moengage.cards.core.model.MetaData
import com.moengage.cards.core.model.Template
import com.moengage.cards.core.model.VisibilityStatus
import com.moengage.core.LogLevel
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.utils.currentSeconds
import com.moengage.core.internal.utils.defaultJsonSerializer
import com.moengage.core.internal.utils.jsonToMap
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.double
import kotlinx.serialization.json.float
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale

/**
 * Holds only a logger and a log tag, so no state carries over between calls and one instance can
 * serve any number of conversions.
 */
internal class CardParser(private val logger: Logger) {

    private val tag: String = "CardsCore_3.3.0_CardParser"

    /**
     * Keeps input order, and output can be shorter than input because payloads whose conversion
     * returns null are left out.
     */
    fun cardPayloadToEntity(
        cardPayloadList: List<CardPayload>,
        uniqueId: String
    ): List<CardEntity> {
        val cardEntityList = mutableListOf<CardEntity>()
        cardPayloadList.forEach {
            val entity = cardPayloadToEntity(it, uniqueId)
            if (entity != null) {
                cardEntityList.add(entity)
            }
        }
        return cardEntityList
    }

    @Suppress("LongMethod")
    fun cardPayloadToEntity(cardPayload: CardPayload, uniqueId: String): CardEntity? {
        // Any failure, such as a missing required key, a wrong value type or an unknown status, is
        // logged and yields null, so one bad payload does not abort a batch.
        return try {
            // A new card starts with a local show count of 0, so its total is the sum of counts
            // reported for other SDK ids; for showCounts {"a":2,"b":3} and uniqueId "a", the total
            // is 3.
            val campaignState = CampaignState(
                localShowCount = 0,
                isClicked = cardPayload.globalCampaignState.isClicked,
                // A card the backend reports no first-delivered time for (-1) is delivered now.
                firstReceived = cardPayload.globalCampaignState.firstReceived.takeIf { it != -1L }
                    ?: currentSeconds(),
                firstSeen = cardPayload.globalCampaignState.firstShown,
                totalShowCount = getTotalShowCount(0, cardPayload, uniqueId = uniqueId)
            )

            // The status text is upper-cased with Locale.ROOT so device locale rules cannot alter
            // letters; text that matches no enum constant throws, and the catch below turns that
            // into null.
            val visibilityStatus = VisibilityStatus.valueOf(
                cardPayload.campaignPayload.getTypedValue<String>("status").uppercase(Locale.ROOT)
            )

            // A fresh entity gets id -1, whereas updateExistingCard keeps savedCard.id.
            CardEntity(
                id = -1L,
                cardId = cardPayload.cardId,
                category = if (cardPayload.campaignPayload.containsKey("category")) {
                    cardPayload.campaignPayload.getTypedValue<String>("category")
                } else {
                    ""
                },
                lastUpdatedTime = cardPayload.campaignPayload.getTypedValue<Long>("updated_at"),
                campaignPayload = cardPayload.campaignPayload,
                isPinned = cardPayload.displayControl.isPinned,
                campaignState = campaignState,
                deletionTime = getDeletionTime(
                    cardPayload.displayControl, cardPayload.globalCampaignState,
                    campaignState
                ),
                isNewCard = true,
                isDeleted = false,
                visibilityStatus = visibilityStatus,
                priority = if (cardPayload.campaignPayload.containsKey("priority")) {
                    // Priority falls back to 0 when the payload has no priority key.
                    cardPayload.campaignPayload.getTypedValue<Int>("priority")
                } else {
                    0
                }
            )
        } catch (throwable: Throwable) {
            logger.log(LogLevel.ERROR, throwable) { "$tag cardPayloadToEntity() : " }
            null
        }
    }

    /**
     * Picks a deletion time in a fixed precedence: an absolute expireAt wins, then expiry after
     * delivery, then expiry after first sight; -1 means no deletion time. If all three controls
     * are -1, the result is -1.
     */
    private fun getDeletionTime(
        displayControl: DisplayControl,
        globalCampaignState: GlobalCampaignState,
        campaignState: CampaignState
    ): Long = if (displayControl.expireAt != -1L
        || displayControl.expireAfterDelivered != -1L
        || displayControl.expireAfterSeen != -1L
    ) {
        when {
            displayControl.expireAt != -1L -> displayControl.expireAt
            // Without a delivery-based expiry, a seen-based expiry applies only once a first-shown
            // time is known, either the backend value first or the local value. An unseen card
            // gets -1.
            displayControl.expireAfterDelivered == -1L -> when {
                displayControl.expireAfterSeen == -1L -> -1L
                globalCampaignState.firstShown != -1L ->
                    globalCampaignState.firstShown + displayControl.expireAfterSeen

                campaignState.firstSeen != -1L -> campaignState.firstSeen + displayControl.expireAfterSeen
                else -> -1L
            }

            // Delivery-based expiry counts from the backend's first-received time, else from the
            // local one; for expireAfterDelivered 86400 with backend -1 and local 1000, the result
            // is 87400. A new card's local time is never -1 here, because it is set to the current
            // seconds.
            globalCampaignState.firstReceived != -1L -> globalCampaignState.firstReceived +
                    displayControl.expireAfterDelivered

            else -> campaignState.firstReceived + displayControl.expireAfterDelivered
        }
    } else {
        -1L
    }

    /**
     * Merges a fresh payload into a saved entity, keeping the saved id, local show count,
     * isNewCard and isDeleted. Clicks stick once either side reports one, and times take the
     * earliest known value. Unlike cardPayloadToEntity, this method has no catch, so parsing
     * errors reach the caller.
     */
    fun updateExistingCard(
        cardPayload: CardPayload, savedCard: CardEntity,
        uniqueId: String
    ): CardEntity {
        // Adds this device's saved count to the counts of other SDK ids; for local 4 and
        // showCounts {uniqueId:4, "x":1}, the total is 5, not 9.
        val totalShowCount = getTotalShowCount(savedCard.campaignState.localShowCount,
            cardPayload, uniqueId)
        val campaignState = CampaignState(
            localShowCount = savedCard.campaignState.localShowCount,
            isClicked = cardPayload.globalCampaignState.isClicked ||
                savedCard.campaignState.isClicked,
            firstReceived = earliestKnownTime(
                savedCard.campaignState.firstReceived,
                cardPayload.globalCampaignState.firstReceived
            ),
            firstSeen = earliestKnownTime(
                savedCard.campaignState.firstSeen,
                cardPayload.globalCampaignState.firstShown
            ),
            totalShowCount = totalShowCount
        )

        // Applies the same status mapping as the new-card path, but an unknown status throws out
        // of this method.
        val visibilityStatus = VisibilityStatus.valueOf(
            cardPayload.campaignPayload.getTypedValue<String>("status").uppercase(Locale.ROOT)
        )

        return CardEntity(
            savedCard.id, cardPayload.cardId,
            category = if (cardPayload.campaignPayload.containsKey("category")) {
                cardPayload.campaignPayload.getTypedValue<String>("category")
            } else {
                ""
            },
            lastUpdatedTime = cardPayload.campaignPayload.getTypedValue<Long>("updated_at"),
            campaignPayload = cardPayload.campaignPayload,
            isPinned = if (campaignState.isClicked) {
                false
            } else {
                cardPayload.displayControl.isPinned
            },
            campaignState = campaignState,
            deletionTime = getDeletionTime(
                cardPayload.displayControl, cardPayload.globalCampaignState,
                campaignState
            ),
            isNewCard = savedCard.isNewCard,
            isDeleted = savedCard.isDeleted,
            visibilityStatus = visibilityStatus,
            priority = if (cardPayload.campaignPayload.containsKey("priority")) {
                cardPayload.campaignPayload.getTypedValue<Int>("priority")
            } else {
                0
            }
        )
    }

    /** The earlier of two times; -1 marks a time not known on that side and never beats a known one. */
    private fun earliestKnownTime(first: Long, second: Long): Long =
        if (first == -1L || (second != -1L && second < first)) second else first

    private fun getTotalShowCount(
        localCount: Long,
        cardPayload: CardPayload,
        uniqueId: String
    ): Long {
        var totalShowCount = localCount
        for ((sdkId, showCount) in cardPayload.globalCampaignState.showCounts) {
            // Skips the entry for this device's own id, because the caller already supplies that
            // count as localCount.
            if (sdkId != uniqueId) {
                totalShowCount += showCount
            }
        }
        return totalShowCount
    }

    /**
     * Keeps order and leaves out metas whose template does not parse or whose conversion throws.
     */
    fun cardTemplateFromMeta(cardMetaList: List<CardMeta>): List<Card> {
        val cardList = mutableListOf<Card>()
        cardMetaList.forEach {
            val card = cardTemplateFromMeta(it)
            if (card != null) {
                cardList.add(card)
            }
        }
        return cardList
    }

    private fun cardTemplateFromMeta(cardMeta: CardMeta): Card? {
        return try {
            // template_data is re-serialized into an org.json JSONObject, the type TemplateParser
            // reads. A null template returns early, skipping the card without a log entry.
            val template: Template = getTemplateFromJson(
                cardMeta.campaignPayload.getTypedValue<JsonObject>("template_data")
                    .let { jsonObject ->
                        JSONObject(jsonObject.toString())
                    }
            ) ?: return null
            // The campaign payload is handed to MetaData as an org.json copy built from its text.
            Card(
                cardMeta.id,
                cardMeta.cardId,
                cardMeta.category,
                template,
                MetaData(
                    cardMeta.isPinned,
                    cardMeta.campaignState,
                    cardMeta.deletionTime,
                    cardMeta.displayControl,
                    cardMeta.metaData,
                    cardMeta.isNewCard,
                    cardMeta.updatedTime,
                    JSONObject(cardMeta.campaignPayload.toString())
                )
            )
        } catch (th: Throwable) {
            logger.log(LogLevel.ERROR, th) { "$tag cardTemplateFromMeta() : " }
            null
        }
    }

    @Throws(JSONException::class)
    private fun metaDataFromCampaignPayload(campaignPayload: JSONObject): Map<String, Any> {
        // meta_data is optional and gives an empty map when absent; a meta_data value that is not
        // an object throws JSONException.
        return if (campaignPayload.has("meta_data")) {
            campaignPayload.getJSONObject("meta_data").jsonToMap()
        } else {
            mapOf()
        }
    }

    /**
     * Keeps order and leaves out entities whose conversion returns null.
     */
    fun cardMetaFromEntity(cardEntityList: List<CardEntity>): List<CardMeta> {
        val cardMetaList = mutableListOf<CardMeta>()
        cardEntityList.forEach {
            val cardMeta = cardMetaFromEntity(it)
            if (cardMeta != null) {
                cardMetaList.add(cardMeta)
            }
        }
        return cardMetaList
    }

    private fun cardMetaFromEntity(cardEntity: CardEntity): CardMeta? {
        return try {
            // Display controls are decoded from the stored payload's display_controls object; a
            // missing key throws from getTypedValue, which is logged, and null is returned.
            CardMeta(
                cardEntity.id,
                cardEntity.cardId,
                cardEntity.category,
                cardEntity.isPinned,
                cardEntity.campaignState,
                cardEntity.deletionTime,
                defaultJsonSerializer
                    .decodeFromJsonElement(
                        DisplayControl.serializer(),
                        cardEntity.campaignPayload.getTypedValue<JsonObject>("display_controls")
                    ),
                metaDataFromCampaignPayload(JSONObject(cardEntity.campaignPayload.toString())),
                cardEntity.isNewCard,
                cardEntity.lastUpdatedTime,
                cardEntity.campaignPayload
            )
        } catch (th: Exception) {
            logger.log(LogLevel.ERROR, th) { "$tag cardMetaFromCardModel() : " }
            null
        }
    }

    /**
     * Rebuilds a Card from its JSON form: id, card_id, template_data and meta_data are required,
     * while a missing category becomes the empty string through optString. A template that does
     * not parse throws JSONException.
     */
    @Throws(JSONException::class)
    internal fun cardFromJson(cardPayload: JSONObject): Card {
        val template = getTemplateFromJson(cardPayload.getJSONObject("template_data"))
            ?: throw JSONException("Error Parsing JSON payload")
        return Card(
            cardPayload.getLong("id"),
            cardPayload.getString("card_id"),
            cardPayload.optString("category"),
            template,
            cardPayload.getJSONObject("meta_data").metaDataFromJson(logger)
        )
    }

    @Throws(JSONException::class)
    private fun JSONObject.metaDataFromJson(logger: Logger): MetaData {
        // display_controls goes from org.json text to a kotlinx JsonObject and is then decoded
        // into DisplayControl. isPinned is read from those controls rather than from a separate
        // field.
        val displayControls = defaultJsonSerializer
            .decodeFromString(JsonObject.serializer(), getJSONObject("display_controls").toString())
            .let {
                defaultJsonSerializer
                    .decodeFromJsonElement(DisplayControl.serializer(), it)
            }
        // Optional fields fall back to -1 for times, false for isNewCard, and an empty object or
        // map for metaData and campaignPayload.
        return MetaData(
            displayControls.isPinned,
            getJSONObject("campaignState").campaignStateFromJson(),
            optLong("deletionTime", -1),
            displayControls,
            (optJSONObject("metaData") ?: JSONObject()).jsonToMap(),
            optBoolean("isNewCard", false),
            optLong("updated_at", -1),
            optJSONObject("campaignPayload") ?: JSONObject()
        )
    }

    /**
     * Returns whatever TemplateParser produces. Callers treat null as unparseable: the meta path
     * skips the card, and cardFromJson throws.
     */
    private fun getTemplateFromJson(templateJson: JSONObject): Template? {
        return TemplateParser(templateJson, logger).parse()
    }
}

/**
 * Reads the value for [key] as [T]; throws if the key is missing or the value is null.
 */
@Suppress("UNCHECKED_CAST")
private inline fun <reified T> JsonObject.getTypedValue(key: String): T {
    // An absent key always throws, even for types that would otherwise accept null.
    if (!containsKey(key)) {
        throw IllegalArgumentException("Key '$key' is missing in JsonObject.")
    }
    val element = this[key]
    // A key that is present but holds JSON null returns null instead of being converted.
    if (element == null || element is JsonNull) {
        return null as T
    }
    // Dispatches on the reified class. Numeric and boolean accessors throw on content they cannot
    // parse, while String returns the raw content, so a number value 1 reads as "1". Any other
    // requested type throws UnsupportedOperationException.
    return when (T::class) {
        Int::class -> element.jsonPrimitive.int as T
        Long::class -> element.jsonPrimitive.long as T
        Double::class -> element.jsonPrimitive.double as T
        Float::class -> element.jsonPrimitive.float as T
        Boolean::class -> element.jsonPrimitive.boolean as T
        String::class -> element.jsonPrimitive.content as T
        JsonObject::class -> element.jsonObject as T
        JsonArray::class -> element.jsonArray as T
        else -> throw UnsupportedOperationException("Unsupported type requested: ${T::class}")
    }
}
