/*
 * Wraps kotlinx.serialization for the SDK with three preconfigured Json instances, encoders that
 * produce a JsonObject or a string, decoders that read from a JsonObject or a string, and typed
 * readers that pull primitives, objects or arrays out of a JsonElement. Every encoder and decoder
 * uses defaultJsonSerializer unless the caller passes another instance. Callers whose input may
 * carry fields their model does not declare should pass one of the ignoreUnknownKeys instances.
 * The reified overloads find the serializer from T at the call site, and the overloads taking a
 * strategy serve callers that already hold one.
 */
package com.moengage.core.internal.utils

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.double
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.float
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

/**
 * Strict instance: decoding fails on any input key the target class does not declare. With
 * explicitNulls off, null properties are left out when encoding, and missing nullable properties
 * decode as null.
 */
internal val defaultJsonSerializer: Json = Json {
    prettyPrint = true
    explicitNulls = false
}

/**
 * Skips input keys that no model field matches instead of throwing.
 */
internal val payloadParserJsonSerializer: Json = Json {
    prettyPrint = true
    explicitNulls = false
    ignoreUnknownKeys = true
}

/**
 * Holds the same settings as payloadParserJsonSerializer, but as a separate instance.
 */
internal val defaultPayloadParserJsonSerializer: Json =
    Json {
        prettyPrint = true
        explicitNulls = false
        ignoreUnknownKeys = true
    }

internal inline fun <reified T> encodeToJsonObject(
    value: T,
    json: Json = defaultJsonSerializer,
): JsonObject {
    // The cast throws ClassCastException when T encodes to a primitive or an array, such as a
    // String or a List. Only class-like values produce a JsonObject.
    return json.encodeToJsonElement(value) as JsonObject
}

internal fun <T> encodeToJsonObject(
    serializer: SerializationStrategy<T>,
    value: T,
    json: Json = defaultJsonSerializer,
): JsonObject {
    return json.encodeToJsonElement(serializer, value) as JsonObject
}

/** Smartly convert any json string as json object or json array */
internal fun Any.convertToJsonElement(): JsonElement {
    return try {
        when (this) {
            is String -> {
                when {
                    // Only the outer characters are checked, so "{abc}" passes here, fails to
                    // parse, and the catch returns it as a plain string primitive. Parsing here
                    // uses the library's default Json, not defaultJsonSerializer.
                    this.startsWith("{") && this.endsWith("}") -> Json.parseToJsonElement(this)
                    this.startsWith("[") && this.endsWith("]") -> Json.parseToJsonElement(this)
                    else -> JsonPrimitive(this)
                }
            }
            is Number -> {
                JsonPrimitive(this)
            }
            is Boolean -> {
                JsonPrimitive(this)
            }
            else -> {
                // Any other type, such as a Map or a List, becomes its toString text, not
                // structured JSON.
                JsonPrimitive(this.toString())
            }
        }
    } catch (t: Throwable) {
        JsonPrimitive(this.toString())
    }
}

/**
 * Encode to string using the default json serializer
 */
internal inline fun <reified T> encodeToString(
    value: T,
    json: Json = defaultJsonSerializer,
): String {
    return json.encodeToString(value)
}

/**
 * Encode to string using the provided serializer
 */
internal fun <T> encodeToString(
    serializer: SerializationStrategy<T>,
    value: T,
    json: Json = defaultJsonSerializer,
): String {
    return json.encodeToString(serializer, value)
}

/** Returns value for the key from json object */
@Suppress("UNCHECKED_CAST")
internal inline fun <reified T> JsonObject.getValueFromJson(key: String): T? {
    // A missing key throws, but a key that is present with a JSON null value returns null. A null
    // result therefore always means an explicit null.
    if (!this.containsKey(key)) {
        throw IllegalArgumentException("Key '$key' is missing in JsonObject.")
    }
    val element = this[key]

    if (element == null || element is JsonNull) return null

    // If the element is an object or array, jsonPrimitive throws, and the number getters throw
    // when the content does not parse. For example, "abc" read as Int throws.
    return when (T::class) {
        Int::class -> element.jsonPrimitive.int as T
        Long::class -> element.jsonPrimitive.long as T
        Double::class -> element.jsonPrimitive.double as T
        Float::class -> element.jsonPrimitive.float as T
        Boolean::class -> element.jsonPrimitive.boolean as T
        // content is the raw text without quotes, so the number 5 read as String returns "5".
        String::class -> element.jsonPrimitive.content as T
        JsonObject::class -> element.jsonObject as T
        JsonArray::class -> element.jsonArray as T
        else -> throw UnsupportedOperationException("Unsupported type requested: ${T::class}")
    }
}

/**
 *  Converts JsonElement to provided type
 */
@Suppress("UNCHECKED_CAST")
internal inline fun <reified T> JsonElement.to(): T {
    // Same mapping as getValueFromJson, but without any null check. A JsonNull read as String
    // gives the text "null", and read as Int it throws.
    return when (T::class) {
        Int::class -> this.jsonPrimitive.int as T
        Long::class -> this.jsonPrimitive.long as T
        Double::class -> this.jsonPrimitive.double as T
        Float::class -> this.jsonPrimitive.float as T
        Boolean::class -> this.jsonPrimitive.boolean as T
        String::class -> this.jsonPrimitive.content as T
        JsonObject::class -> this.jsonObject as T
        JsonArray::class -> this.jsonArray as T
        else -> throw UnsupportedOperationException("Unsupported type requested: ${T::class}")
    }
}

/**
 * Decode jsonObject to provided generic type
 */
internal inline fun <reified T : Any> decodeFromJsonObject(
    jsonObject: JsonObject,
    json: Json = defaultJsonSerializer,
): T {
    // With defaultJsonSerializer, a key that T does not declare makes decoding throw a
    // SerializationException.
    return json.decodeFromJsonElement(jsonObject)
}

/**
 * Decode string to provided generic type
 */
internal inline fun <reified T : Any> decodeFromString(
    value: String,
    json: Json = defaultJsonSerializer,
): T {
    return json.decodeFromString(value)
}

/**
 * Decode string to provided generic type
 */
internal fun <T : Any> decodeFromString(
    deserializer: DeserializationStrategy<T>,
    value: String,
    json: Json = defaultJsonSerializer,
): T {
    // Throws a SerializationException when the text is malformed or does not match the
    // deserializer's shape.
    return json.decodeFromString(deserializer, value)
}
