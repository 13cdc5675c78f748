/*
 * Checks a tracked JSON array of numbers against a numeric filter. Each element is read as a
 * double into DoubleArrayDataType, whose comparison methods apply the chosen ANY_OF or ALL_OF mode
 * to the filter's bounds. Negated filters always run as ANY_OF, and FilterConditionEvaluator then
 * inverts the result, which yields "no element satisfies the filter". An empty tracked array
 * returns false before any operator is checked.
 */
package com.moengage.condition.evaluator.internal.evaluators

import com.moengage.condition.evaluator.LoggerHandler
import com.moengage.condition.evaluator.internal.model.ArrayFilterType
import com.moengage.condition.evaluator.internal.model.AttributeFilter
import com.moengage.condition.evaluator.internal.model.SupportedOperator
import com.moengage.condition.evaluator.internal.model.datatype.DoubleArrayDataType
import com.moengage.condition.evaluator.internal.model.datatype.DoubleDataType
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

/**
 * Evaluates one campaign filter against a tracked JSON array of numbers, applying ANY_OF or ALL_OF
 * semantics across the array elements.
 */
internal class DoubleArrayEvaluator : Evaluator {
    private val tag = "ConditionEvaluator_DoubleArrayEvaluator"
    override fun evaluate(
        campaignAttributeFilter: AttributeFilter,
        trackedAttribute: JsonElement,
    ): Boolean {
        LoggerHandler.log { "$tag evaluate(): $trackedAttribute" }
        return when {
            // With no filter value only EXISTS passes, whatever the array holds.
            campaignAttributeFilter.value == null -> {
                LoggerHandler.log { "$tag evaluate(): filter value is null" }
                campaignAttributeFilter.operator == SupportedOperator.EXISTS
            }
            else -> {
                // Negated filters or a missing array filter type fall back to ANY_OF
                val filterType = if (!campaignAttributeFilter.negate && campaignAttributeFilter.arrayFilterType != null) {
                    campaignAttributeFilter.arrayFilterType
                } else {
                    // For example, a negated ALL_OF filter EQUAL_TO 3 on [3, 4] runs as ANY_OF,
                    // finds the 3, and is inverted by the caller to false.
                    ArrayFilterType.ANY_OF
                }
                // Throws, uncaught here, when the tracked value is not an array or when an
                // element's content does not parse as a double. A numeric string such as "3" still
                // parses.
                val data = DoubleArrayDataType(
                    trackedAttribute.jsonArray.map { DoubleDataType(it.jsonPrimitive.double) }
                )
                // An empty tracked array never matches, as for string arrays.
                if (data.getValue().isEmpty()) {
                    LoggerHandler.log { "$tag evaluate(): tracked value is empty" }
                    return false
                }
                // The filter's value is read as one double. Operators other than these four,
                // including IN, give false.
                when (campaignAttributeFilter.operator) {
                    SupportedOperator.EQUAL_TO -> data.isEqual(campaignAttributeFilter.value.jsonPrimitive.double, filterType)
                    SupportedOperator.LESS_THAN -> data.isLessThan(campaignAttributeFilter.value.jsonPrimitive.double, filterType)
                    SupportedOperator.GREATER_THAN -> data.isGreaterThan(campaignAttributeFilter.value.jsonPrimitive.double, filterType)
                    // value and value1 are passed as the two bounds, in that order, along with the
                    // same array mode.
                    SupportedOperator.BETWEEN -> {
                        if (campaignAttributeFilter.value1 == null) {
                            LoggerHandler.log { "$tag evaluate(): value1 can't be null for between operator" }
                            false
                        } else data.isInBetween(
                            campaignAttributeFilter.value.jsonPrimitive.double,
                            campaignAttributeFilter.value1.jsonPrimitive.double,
                            filterType
                        )
                    }
                    else -> {
                        LoggerHandler.log { "$tag evaluate(): operator not supported" }
                        false
                    }
                }
            }
        }
    }
}
