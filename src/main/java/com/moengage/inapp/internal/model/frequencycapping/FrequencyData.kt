/*
 * Holds six frequency-capping counts, each serialized under a short key such as "a_c". Every count
 * defaults to 0, so a key that is absent decodes as zero.
 */
package com.moengage.inapp.internal.model.frequencycapping

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class FrequencyData(
    @SerialName("a_c")
    val allCampaigns: Int = 0,
    @SerialName("s_s")
    val sessionStart: Int = 0,
    @SerialName("s_l")
    val screenLoad: Int = 0,
    @SerialName("c_e")
    val customEvent: Int = 0,
    @SerialName("all_t")
    val allTags: Int = 0,
    @SerialName("any_t")
    val anyTags: Int = 0
)
