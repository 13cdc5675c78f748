package com.moengage.condition.evaluator.internal.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * One campaign filter on the tracked attribute called [name]. [value] is a primitive, or an array
 * for the IN and "in the following" operators; [value1] is the upper bound of BETWEEN;
 * [valueType] says how a datetime filter's values are read.
 */
@Serializable
internal data class AttributeFilter(
    val name: String,
    @SerialName("data_type")
    val dataType: String,
    val operator: SupportedOperator,
    val value: JsonElement? = null,
    val value1: JsonElement? = null,
    val negate: Boolean = false,
    @SerialName("case_sensitive")
    val caseSensitive: Boolean? = null,
    @SerialName("array_filter_type")
    val arrayFilterType: ArrayFilterType? = null,
    @SerialName("value_type")
    val valueType: DateValueType = DateValueType.ABSOLUTE,
)
