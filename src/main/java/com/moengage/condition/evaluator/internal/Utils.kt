package com.moengage.condition.evaluator.internal

import com.moengage.condition.evaluator.internal.serializer.AnySerializer
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * Shared by decodeJsonElement() and toJsonObject(). Unknown keys are skipped so a filter with
 * extra fields still decodes, but missing required fields or wrong types still throw.
 */
private val json = Json { ignoreUnknownKeys = true }

/**
 * Decodes [element] with [deserializer]; malformed input throws.
 */
internal fun <T> decodeJsonElement(deserializer: DeserializationStrategy<T>, element: JsonElement): T =
    json.decodeFromJsonElement(deserializer, element)

/**
 * Converts a map of nested maps, lists and primitives to a [JsonObject] through [AnySerializer].
 */
internal fun Map<String, Any>.toJsonObject(): JsonObject =
    json.encodeToJsonElement(MapSerializer(String.serializer(), AnySerializer()), this).jsonObject

/**
 * Returns [value] as is when [caseSensitive], else in lower case, so that both sides of a
 * comparison are put in the same form.
 */
internal fun getCaseSensitiveValue(value: String, caseSensitive: Boolean): String =
    if (caseSensitive) value else value.lowercase()
