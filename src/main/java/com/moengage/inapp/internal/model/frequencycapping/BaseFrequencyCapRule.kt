/*
 * Abstract serializable base giving each frequency cap rule a max count, period and TimeUnit.
 */
package com.moengage.inapp.internal.model.frequencycapping

import kotlinx.serialization.Serializable

@Serializable
internal abstract class BaseFrequencyCapRule {

    abstract val max: Int
    abstract val period: Int
    abstract val unit: TimeUnit
}
