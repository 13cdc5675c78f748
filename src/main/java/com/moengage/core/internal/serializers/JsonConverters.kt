/*
 * Each org.json conversion serialises the value to a string and parses it again with kotlinx Json.
 * Keys, nesting and values therefore come through as they print, at the cost of a full text round
 * trip.
 */
package com.moengage.core.internal.serializers

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.json.JSONArray
import org.json.JSONObject

/**
 * Conversions from Android's org.json values to kotlinx.serialization's JSON tree.
 */
fun JSONObject.toJsonObject(): JsonObject = Json.parseToJsonElement(toString()).jsonObject

fun JSONObject.toJsonElement(): JsonElement = toJsonObject()

fun JSONArray.toJsonArray(): JsonArray = Json.parseToJsonElement(toString()).jsonArray

/**
 * No round trip here: the number is wrapped directly as a JSON primitive.
 */
fun Number.toJsonElement(): JsonElement = JsonPrimitive(this)
