package com.moengage.condition.evaluator.internal.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * How a date value is read: days before or after now, or an ISO-8601 instant.
 */
@Serializable
internal enum class DateValueType {
    /**
     * The serial names must match value_type in filter JSON. AttributeFilter defaults to ABSOLUTE
     * when the key is absent.
     */
    @SerialName("past")
    PAST,

    @SerialName("future")
    FUTURE,

    @SerialName("absolute")
    ABSOLUTE
}
