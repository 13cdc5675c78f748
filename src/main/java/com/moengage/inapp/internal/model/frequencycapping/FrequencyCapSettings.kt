/*
 * Holds optional frequency-cap rules per trigger kind and for tag matching, read by
 * kotlinx.serialization from short keys.
 */
package com.moengage.inapp.internal.model.frequencycapping

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each property defaults to null, so an absent key leaves that rule unset rather than failing
 * decoding.
 */
@Serializable
internal data class FrequencyCapSettings(
    @SerialName("a_c")
    val allCampaigns: TriggerFrequencyCapRule? = null,
    @SerialName("s_s")
    val sessionStart: TriggerFrequencyCapRule? = null,
    @SerialName("s_l")
    val screenLoad: TriggerFrequencyCapRule? = null,
    @SerialName("c_e")
    val customEvent: TriggerFrequencyCapRule? = null,
    @SerialName("all_t")
    val allTags: TagsFrequencyCapRule? = null,
    @SerialName("any_t")
    val anyTags: TagsFrequencyCapRule? = null
)
