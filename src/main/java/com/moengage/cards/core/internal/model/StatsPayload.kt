/*
 * Carries card activity records with request and user identifiers plus raw JSON query parameters,
 * all under snake_case keys.
 */
package com.moengage.cards.core.internal.model

import com.moengage.campaigns.core.model.Identifiers
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Only identifiers has a default, so every other key must be present when decoding.
 */
@Serializable
internal data class StatsPayload(
    @SerialName("request_id")
    val requestId: String,
    @SerialName("unique_id")
    val uniqueId: String,
    @SerialName("identifiers")
    val identifiers: Identifiers? = null,
    @SerialName("data")
    val data: List<CardActivityData>,
    @SerialName("query_params")
    val queryParams: JsonObject,
)
