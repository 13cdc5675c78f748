/*
 * Helpers for card analytics and card accessibility JSON. One adds a card's campaign meta data and
 * its non-blank category to event properties. The others turn the static images' accessibility map
 * into a JsonObject and back through one shared map serializer.
 */
package com.moengage.cards.core.internal

import com.moengage.campaigns.core.model.AccessibilityData
import com.moengage.cards.core.model.Card
import com.moengage.cards.core.model.enums.CardStaticImageType
import com.moengage.core.Properties
import com.moengage.core.internal.utils.defaultJsonSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.json.JsonObject

/**
 * Built once and reused; keys go through CardStaticImageType's serializer and values through
 * AccessibilityData's.
 */
private val accessibilitySerializer =
    MapSerializer(CardStaticImageType.serializer(), AccessibilityData.serializer())

/**
 * Adds the card's campaign meta data and category to an event's properties.
 */
internal fun addMetaToEventProperties(card: Card, properties: Properties) {
    addMetaToEventProperties(card.metaData.metaData, card.category, properties)
}

internal fun addMetaToEventProperties(metaData: Map<String, Any>, category: String, properties: Properties) {
    metaData.forEach { (key, value) -> properties.addAttribute(key, value) }
    // A blank category adds no card_category attribute: for example, " " is skipped while "promo"
    // is added after all the meta data entries.
    if (category.isNotBlank()) {
        properties.addAttribute("card_category", category)
    }
}

/**
 * Reads the static images' accessibility data, keyed by the image type's JSON key.
 */
internal fun accessibilityDataFromJson(json: JsonObject): Map<CardStaticImageType, AccessibilityData> =
    defaultJsonSerializer.decodeFromJsonElement(accessibilitySerializer, json)

internal fun accessibilityDataToJson(accessibilityData: Map<CardStaticImageType, AccessibilityData>): JsonObject =
    defaultJsonSerializer.encodeToJsonElement(accessibilitySerializer, accessibilityData) as JsonObject
