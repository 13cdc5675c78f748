/*
 * Serializable frequency-cap rule holding only max, unit and period, with no tag list.
 */
package com.moengage.inapp.internal.model.frequencycapping

import kotlinx.serialization.Serializable

@Serializable
internal data class TriggerFrequencyCapRule(
    override val max: Int,
    override val unit: TimeUnit,
    override val period: Int
) : BaseFrequencyCapRule()
