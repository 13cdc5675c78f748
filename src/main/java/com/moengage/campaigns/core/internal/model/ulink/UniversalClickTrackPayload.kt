/*
 * Serializable request body for universal link click tracking, holding metadata and tracking data
 * under their JSON keys. debugMeta is optional and defaults to null when it is absent.
 */
package com.moengage.campaigns.core.internal.model.ulink

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
internal data class UniversalClickTrackPayload(
    @SerialName(UNIVERSAL_CLICK_TRACK_META_DATA)
    val metaData: UniversalLinkClickTrackMetaData,
    @SerialName(UNIVERSAL_CLICK_TRACK_DATA)
    val trackingData: UniversalLinkClickTrackData,
    @SerialName(UNIVERSAL_CLICK_TRACK_DEBUG_DATA)
    val debugMeta: JsonObject? = null
)
