package com.moengage.campaigns.core.internal.model.ulink

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A data class representing the model for tracking data associated with a universal link click.
 *
 * @property campaignInfo The campaign information associated with the clicked universal link.
 * @property clickTimestamp The timestamp indicating when the universal link was clicked.
 */

@Serializable
internal data class UniversalLinkClickTrackData(
    @SerialName(UNIVERSAL_CLICK_TRACK_CAMPAIGN_INFO_DATA)
    val campaignInfo: String,
    @SerialName(UNIVERSAL_CLICK_TRACK_TIME_STAMP_DATA)
    val clickTimestamp: Long
)
