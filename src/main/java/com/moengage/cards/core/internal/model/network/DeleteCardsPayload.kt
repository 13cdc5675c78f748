/*
 * Defines the serialized body of a card-delete request: a request id, the cards to delete, and
 * query parameters.
 */
package com.moengage.cards.core.internal.model.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Only request_id and query_params are renamed in the serialized form; data keeps its property
 * name.
 */
@Serializable
internal data class DeleteCardsPayload(
    @SerialName("request_id") val requestId: String,
    val data: List<DeleteCardsData>,
    @SerialName("query_params") val queryParams: JsonObject
)
