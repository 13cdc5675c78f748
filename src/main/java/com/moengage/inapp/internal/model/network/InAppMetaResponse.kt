/*
 * Describes the JSON body of the in-app meta sync response, mapping snake_case keys onto
 * properties for kotlinx serialization.
 */
package com.moengage.inapp.internal.model.network

import com.moengage.core.internal.utils.emptyJsonArray
import com.moengage.inapp.internal.model.frequencycapping.FrequencyCapSettings
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray

/**
 * Only min_delay_btw_inapps has no default, so it must be present; a missing sync_interval decodes
 * as -1, and missing campaigns as an empty array.
 */
@Serializable
internal data class InAppMetaResponse(
    @SerialName("campaigns")
    val campaigns: JsonArray = emptyJsonArray(),
    @SerialName("sync_interval")
    val syncInterval: Long = -1,
    @SerialName("min_delay_btw_inapps")
    val globalDelay: Long,
    @SerialName("fc_settings")
    val frequencyCappingSettings: FrequencyCapSettings? = null,
)
