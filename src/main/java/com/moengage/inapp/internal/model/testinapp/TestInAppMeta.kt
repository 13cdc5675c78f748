package com.moengage.inapp.internal.model.testinapp

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * The test campaign of a running test in-app session: sent as the meta request's test data, and
 * naming the campaign that the session's events are reported for.
 */
@Serializable
internal data class TestInAppMeta(
    @SerialName("campaign_id")
    val campaignId: String,
    @SerialName("moe_cid_attr")
    val cidAttributes: JsonObject,
)
