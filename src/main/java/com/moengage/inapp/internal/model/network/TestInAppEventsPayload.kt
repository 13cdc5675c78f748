/*
 * Bundles a test in-app campaign's id, attribute object, event list, query params and metadata
 * into one kotlinx-serializable JSON body.
 */
package com.moengage.inapp.internal.model.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/**
 * Under default Json settings, a null campaignPath matches its default and is omitted.
 */
@Serializable
internal data class TestInAppEventsPayload(
    val campaignId: String,
    @SerialName("moe_cid_attr") val cidAttributes: JsonObject,
    val events: JsonArray,
    @SerialName("campaign_path_android") val campaignPath: JsonObject? = null,
    @SerialName("query_params") val queryParams: JsonObject,
    val meta: TestInAppMetaData
)
