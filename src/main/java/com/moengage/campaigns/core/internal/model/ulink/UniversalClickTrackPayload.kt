package com.moengage.campaigns.core.internal.model.ulink

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Serialized with the snake_case keys below; debugMeta is omitted from construction when null.
 */
@Serializable
internal data class UniversalClickTrackPayload(
    @SerialName("meta_data")
    val metaData: UniversalLinkClickTrackMetaData,
    @SerialName("tracking_data")
    val trackingData: UniversalLinkClickTrackData,
    @SerialName("debug_meta")
    val debugMeta: JsonObject? = null
)
