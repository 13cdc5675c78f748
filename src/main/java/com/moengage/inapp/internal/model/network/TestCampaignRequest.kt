/*
 * Serializable request body for a test campaign; identifiers defaults to null when absent.
 */
package com.moengage.inapp.internal.model.network

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
internal data class TestCampaignRequest(
    val identifiers: JsonObject? = null
)
