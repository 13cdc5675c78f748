package com.moengage.core.internal.utils

import kotlinx.serialization.json.JsonArray
import org.json.JSONObject

/**
 * Each call returns a new empty JsonArray.
 */
fun emptyJsonArray(): JsonArray = JsonArray(emptyList())

/**
 * The object's top-level keys and values (nested objects stay JSONObject).
 */
fun JSONObject.jsonToMap(): Map<String, Any> = keys().asSequence().associateWith { get(it) }
