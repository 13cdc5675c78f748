/*
 * Serializable debug details for a link click: the retry count and the retry reasons, kept as a
 * raw JSON array.
 */
package com.moengage.campaigns.core.internal.model.ulink

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray

@Serializable
internal data class UniversalLinkClickDebugMetaData(
    @SerialName(DEBUG_META_RETRY_COUNT)
    val retryCount: Int,
    @SerialName(DEBUG_META_RETRY_REASON)
    val retryReason: JsonArray
)
