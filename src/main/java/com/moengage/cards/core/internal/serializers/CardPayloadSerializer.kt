/*
 * Turns one card's JSON object into a CardPayload, and works only with a JSON decoder. deserialize
 * reads the whole element as a JsonObject. It decodes "user_activity" and "display_controls"
 * through defaultJsonSerializer, and reads "id" and both nested objects through elementNonNull. A
 * missing "user_activity" gets a default state, while a missing "id" or "display_controls" throws.
 */
package com.moengage.cards.core.internal.serializers

import com.moengage.cards.core.internal.model.CardPayload
import com.moengage.cards.core.internal.model.GlobalCampaignState
import com.moengage.cards.core.model.DisplayControl
import com.moengage.core.internal.utils.defaultJsonSerializer
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.descriptors.element
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.double
import kotlinx.serialization.json.float
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

/**
 * Serializer for the [CardPayload] class.
 */
internal object CardPayloadSerializer: KSerializer<CardPayload> {

    /**
     * The three element names match the JSON keys that deserialize reads from the raw tree.
     */
    override val descriptor: SerialDescriptor =
        buildClassSerialDescriptor("CardPayload") {
            element<String>("id")
            element<GlobalCampaignState>("user_activity")
            element<DisplayControl>("display_controls")
        }

    override fun serialize(encoder: Encoder, value: CardPayload) {
    }

    override fun deserialize(decoder: Decoder): CardPayload {
        // decodeJsonElement exists only on JsonDecoder, so any other format fails here with
        // IllegalStateException.
        val jsonDecoder = decoder as? JsonDecoder
            ?: throw IllegalStateException("CardPayloadSerializer can only be used with JSON")

        // A top-level array or primitive fails this cast with ClassCastException.
        val jsonObject = jsonDecoder.decodeJsonElement() as JsonObject

        // An absent key falls back to firstReceived = -1L. A key that is present but null still
        // reaches elementNonNull and throws NullPointerException.
        val stats = if (jsonObject.containsKey("user_activity")) {
            defaultJsonSerializer.decodeFromJsonElement<GlobalCampaignState>(
                jsonObject.elementNonNull<JsonObject>("user_activity")
            )
        } else {
            GlobalCampaignState(firstReceived = -1L)
        }

        // campaignPayload receives the whole parsed object, including keys not read here.
        return CardPayload(
            cardId = jsonObject.elementNonNull("id"),
            displayControl = defaultJsonSerializer.decodeFromJsonElement<DisplayControl>(
                jsonObject.elementNonNull<JsonObject>("display_controls")
            ),
            globalCampaignState = stats,
            campaignPayload = jsonObject
        )
    }

    /**
     * Reads the value for [key] as [T]; the key must be present and its value must not be null.
     */
    private inline fun <reified T> JsonObject.elementNonNull(key: String): T {
        // A missing key raises IllegalArgumentException, while a present null value raises
        // NullPointerException just below.
        require(containsKey(key)) { "Key '$key' is missing in JsonObject." }
        val element: JsonElement? = this[key]
        if (element == null || element is JsonNull) {
            throw NullPointerException("null cannot be cast to non-null type ${T::class.qualifiedName}")
        }
        // Picks the conversion from the reified type. For example, elementNonNull<String>("id") on
        // "id": 42 returns "42", because content returns the primitive's text. An object value for
        // a primitive type throws from jsonPrimitive.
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
}
