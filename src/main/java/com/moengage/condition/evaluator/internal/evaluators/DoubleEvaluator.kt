/*
 * Decides whether a tracked numeric attribute satisfies a campaign filter. The tracked JSON
 * primitive is parsed as a double and wrapped in DoubleDataType, then compared against the
 * filter's value, plus value1 for ranges, according to the filter operator. A filter without a
 * value can only be met by the EXISTS operator, and operators not handled here evaluate to false.
 * Values are read through kotlinx.serialization accessors, so a tracked or filter value that is
 * not a numeric primitive throws instead of returning false.
 */
package com.moengage.condition.evaluator.internal.evaluators

import com.moengage.condition.evaluator.LoggerHandler
import com.moengage.condition.evaluator.internal.model.AttributeFilter
import com.moengage.condition.evaluator.internal.model.SupportedOperator
import com.moengage.condition.evaluator.internal.model.datatype.DoubleDataType
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

internal class DoubleEvaluator : Evaluator {
    private val tag = "ConditionEvaluator_DoubleEvaluator"
    override fun evaluate(
        campaignAttributeFilter: AttributeFilter,
        trackedAttribute: JsonElement,
    ): Boolean {
        LoggerHandler.log { "$tag evaluate(): $trackedAttribute" }
        return when {
            // This is checked first because every comparison branch below dereferences value; with
            // no value, the result depends only on whether the operator is EXISTS.
            campaignAttributeFilter.value == null -> {
                LoggerHandler.log { "$tag evaluate(): filter value is null" }
                campaignAttributeFilter.operator == SupportedOperator.EXISTS
            }
            else -> {
                val trackedValue = DoubleDataType(trackedAttribute.jsonPrimitive.double)
                when (campaignAttributeFilter.operator) {
                    SupportedOperator.EQUAL_TO -> trackedValue.isEqual(campaignAttributeFilter.value.jsonPrimitive.double)
                    SupportedOperator.LESS_THAN -> trackedValue.isLessThan(campaignAttributeFilter.value.jsonPrimitive.double)
                    SupportedOperator.GREATER_THAN -> trackedValue.isGreaterThan(campaignAttributeFilter.value.jsonPrimitive.double)
                    SupportedOperator.BETWEEN -> {
                        // BETWEEN needs both bounds, with value passed as the first bound and
                        // value1 as the second; a missing value1 gives false rather than a
                        // one-sided range.
                        if (campaignAttributeFilter.value1 == null) {
                            LoggerHandler.log { "$tag evaluate(): value1 can't be null for between operator" }
                            false
                        } else trackedValue.isInBetween(
                            campaignAttributeFilter.value.jsonPrimitive.double,
                            campaignAttributeFilter.value1.jsonPrimitive.double
                        )
                    }
                    SupportedOperator.IN -> {
                        // IN reads value as a JSON array and is true when any entry parses to a
                        // double exactly equal to the tracked one, so filter entries "3" and 3
                        // both match a tracked 3.0.
                        campaignAttributeFilter.value.jsonArray.find {
                            return@find it.jsonPrimitive.double == trackedValue.getValue()
                        } != null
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
