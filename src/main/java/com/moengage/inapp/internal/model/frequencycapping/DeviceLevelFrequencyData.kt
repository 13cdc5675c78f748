/*
 * Serializable record of device frequency data under a two-level string-keyed map, plus its last
 * update time.
 */
package com.moengage.inapp.internal.model.frequencycapping

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When a key is absent during decoding, the defaults apply: -1 for the time and an empty map.
 */
@Serializable
internal data class DeviceLevelFrequencyData(
    @SerialName("last_updated")
    val lastUpdateTime: Long = -1,
    @SerialName("frequency_data")
    val deviceFrequency: Map<String, Map<String, FrequencyData>> = emptyMap()
)
