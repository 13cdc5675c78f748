package com.moengage.condition.evaluator.internal.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Whether any element or all elements of a tracked array must satisfy the filter.
 */
@Serializable
internal enum class ArrayFilterType {
    /**
     * The serial names must match the array_filter_type strings in filter JSON. An unknown string
     * makes decoding throw.
     */
    @SerialName("any_of")
    ANY_OF,

    @SerialName("all_of")
    ALL_OF
}
