/*
 * Converts between the cards models and the org.json payloads of the hybrid bridge. Incoming
 * payloads are unwrapped with dataPayloadFromJson, and their cards are parsed one by one through
 * CardParser. Every outgoing result goes through resultJson, which adds the app id, and cards are
 * written by cardToJson with their campaign payload and metadata. Parsing uses getJSONObject and
 * getJSONArray, so a missing key throws a JSONException to the caller.
 */
package com.moengage.plugin.base.cards.internal

import com.moengage.cards.core.internal.accessibilityDataToJson
import com.moengage.cards.core.internal.repository.CardParser
import com.moengage.cards.core.internal.repository.campaignStateToJson
import com.moengage.cards.core.model.Card
import com.moengage.cards.core.model.CardData
import com.moengage.cards.core.model.CardInfo
import com.moengage.cards.core.model.DisplayControl
import com.moengage.cards.core.model.SyncCompleteData
import com.moengage.core.internal.utils.defaultJsonSerializer
import com.moengage.plugin.base.internal.instanceMetaToJson
import com.moengage.plugin.base.internal.model.InstanceMeta
import org.json.JSONArray
import org.json.JSONObject

/*
 * JSON to and from the hybrid framework. A result is `{"accountMeta": {"appId"}, "data": {...}}`
 * with the keys of the model's fields; a card has the form that CardParser.cardFromJson reads.
 */

internal fun dataPayloadFromJson(json: JSONObject): JSONObject = json.getJSONObject("data")

internal fun cardModelFromJson(cardJson: JSONObject): Card = CardParser(logger).cardFromJson(cardJson)

internal fun cardListFromJson(dataPayload: JSONObject): List<Card> {
    // Throws when "cards" is absent. An empty array gives an empty list, and card order is kept.
    val cards = dataPayload.getJSONArray("cards")
    return (0 until cards.length()).map { cardModelFromJson(cards.getJSONObject(it)) }
}

internal fun cardsCategoriesToJson(categories: List<String>, instanceMeta: InstanceMeta): JSONObject =
    resultJson(instanceMeta, JSONObject().put("categories", JSONArray(categories)))

/**
 * The accessibility data is rendered to a string and parsed again, so the result holds an org.json
 * object rather than the value that accessibilityDataToJson returns.
 */
internal fun cardsForCategoryToJson(instanceMeta: InstanceMeta, cardData: CardData, category: String): JSONObject =
    resultJson(
        instanceMeta,
        JSONObject()
            .put("category", category)
            .put("cards", cardsToJson(cardData.cards))
            .put("staticImagesAccessibilityData", JSONObject(accessibilityDataToJson(cardData.staticImagesAccessibilityData).toString()))
    )

internal fun cardInfoToJson(cardInfo: CardInfo, instanceMeta: InstanceMeta): JSONObject =
    resultJson(
        instanceMeta,
        JSONObject()
            .put("categories", JSONArray(cardInfo.categories))
            .put("shouldShowAllTab", cardInfo.shouldShowAllTab)
            .put("cards", cardsToJson(cardInfo.cards))
            .put("staticImagesAccessibilityData", JSONObject(accessibilityDataToJson(cardInfo.staticImagesAccessibilityData).toString()))
    )

internal fun isAllCategoryEnabledToJson(isAllCategoryEnabled: Boolean, instanceMeta: InstanceMeta): JSONObject =
    resultJson(instanceMeta, JSONObject().put("isAllCategoryEnabled", isAllCategoryEnabled))

/**
 * New and unclicked counts share the shape {"count": n}; only the caller tells them apart.
 */
internal fun newCardCountToJson(count: Long, instanceMeta: InstanceMeta): JSONObject =
    resultJson(instanceMeta, JSONObject().put("count", count))

internal fun unClickedCardsCountToJson(count: Long, instanceMeta: InstanceMeta): JSONObject =
    resultJson(instanceMeta, JSONObject().put("count", count))

/**
 * The app id comes from the sync data's own account metadata, and the sync type is written by its
 * enum name.
 */
internal fun syncCompleteDataToJson(data: SyncCompleteData): JSONObject =
    resultJson(
        InstanceMeta(data.accountMeta.appId),
        JSONObject().put("syncType", data.syncType.name).put("hasUpdates", data.hasUpdates)
    )

/**
 * Wraps data without copying it: the same object is placed under "data".
 */
private fun resultJson(instanceMeta: InstanceMeta, data: JSONObject): JSONObject =
    JSONObject().put("accountMeta", instanceMetaToJson(instanceMeta)).put("data", data)

private fun cardsToJson(cards: List<Card>): JSONArray = JSONArray().apply { cards.forEach { put(cardToJson(it)) } }

/**
 * template_data is read from the campaign payload with getJSONObject, so a payload without it
 * throws.
 */
private fun cardToJson(card: Card): JSONObject {
    // Display controls go through the kotlinx serializer and are parsed back into org.json, so
    // their field names are those of the DisplayControl serializer.
    val metaData = card.metaData
    return JSONObject()
        .put("id", card.id)
        .put("card_id", card.cardId)
        .put("category", card.category)
        .put("template_data", metaData.campaignPayload.getJSONObject("template_data"))
        .put(
            "meta_data",
            JSONObject()
                .put(
                    "display_controls",
                    JSONObject(defaultJsonSerializer.encodeToString(DisplayControl.serializer(), metaData.displayControl))
                )
                .put("campaignState", metaData.campaignState.campaignStateToJson())
                .put("deletionTime", metaData.deletionTime)
                .put("metaData", JSONObject(metaData.metaData))
                .put("isNewCard", metaData.isNewCard)
                .put("updated_at", metaData.updatedTime)
                .put("campaignPayload", metaData.campaignPayload)
        )
}
