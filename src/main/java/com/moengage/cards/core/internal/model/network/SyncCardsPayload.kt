/*
 * Describes the JSON body of a cards sync request, mapping property names to snake_case keys
 * through @SerialName for kotlinx.serialization.
 */
package com.moengage.cards.core.internal.model.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Only osType and identifiers default to null, so the other six fields must be supplied on every
 * construction.
 */
@Serializable
data class SyncCardsPayload(
    @SerialName("last_updated_time") val lastUpdatedTime: Long,
    @SerialName("prev_sync_card_ids") val prevSyncCardIds: List<String>,
    @SerialName("request_id") val requestId: String,
    val platforms: List<String>,
    @SerialName("unique_id") val uniqueId: String,
    @SerialName("query_params") val queryParams: JsonObject,
    @SerialName("moe_os_type") val osType: String? = null,
    val identifiers: JsonObject? = null
)
