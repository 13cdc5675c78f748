package com.moengage.core.internal.utils

import org.json.JSONObject

/**
 * Builds a JSON object key by key.
 */
class JsonObjectBuilder(private val jsonObject: JSONObject = JSONObject()) {

    /**
     * Returns the wrapped object itself rather than a copy, so later changes to it show through.
     */
    fun build(): JSONObject = jsonObject
}
