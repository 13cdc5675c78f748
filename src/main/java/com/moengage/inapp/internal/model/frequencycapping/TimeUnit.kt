/*
 * Units a cap period is counted in; each SerialName sets the lowercase serialized form.
 */
package com.moengage.inapp.internal.model.frequencycapping

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal enum class TimeUnit {
    @SerialName("day")
    DAY,
    @SerialName("hour")
    HOUR,
    @SerialName("session")
    SESSION,
}
