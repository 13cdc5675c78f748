package com.moengage.campaigns.core.internal.model.ulink

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray

/**
 * Short keys r_c and r_r are the wire names; retryReason holds one JSON entry per recorded reason.
 */
@Serializable
internal data class UniversalLinkClickDebugMetaData(
    @SerialName("r_c")
    val retryCount: Int,
    @SerialName("r_r")
    val retryReason: JsonArray
)
