/*
 * Holds frequency-capping settings decoded with kotlinx.serialization, mapping JSON keys such as
 * "count" and "delay" onto longer property names.
 */
package com.moengage.inapp.internal.model.frequencycapping

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails if any of the three keys without defaults is missing, while "ignore_fc" and
 * "ignore_fc_count" fall back to false.
 */
@Serializable
internal data class FrequencyCapping(

    @SerialName("ignore_global_delay")
    val ignoreGlobalDelay: Boolean,

    @SerialName("count")
    val maxCount: Long,

    @SerialName("delay")
    val minimumDelay: Long,

    @SerialName("ignore_fc")
    val ignoreGlobalFrequencyCapping: Boolean = false,


    @SerialName("ignore_fc_count")
    val ignoreFrequencyCappingCount: Boolean = false
)
