/*
 * Serializable frequency-cap rule allowing at most max within period units of unit, scoped by
 * tags.
 */
package com.moengage.inapp.internal.model.frequencycapping

import kotlinx.serialization.Serializable

@Serializable
internal data class TagsFrequencyCapRule(
    override val max: Int,
    override val unit: TimeUnit,
    override val period: Int,
    val tags: List<String>
) : BaseFrequencyCapRule()
