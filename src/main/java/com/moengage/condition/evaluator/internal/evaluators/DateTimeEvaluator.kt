/*
 * Compares a tracked date-time attribute with a filter's date values through DateTimeDataType. The
 * tracked value is always read as ABSOLUTE. The filter values are read by the filter's valueType
 * and resolved by getValue before the operator is applied. Negation is left to
 * FilterConditionEvaluator.
 */
package com.moengage.condition.evaluator.internal.evaluators

import com.moengage.condition.evaluator.LoggerHandler
import com.moengage.condition.evaluator.internal.model.AttributeFilter
import com.moengage.condition.evaluator.internal.model.DateValueType
import com.moengage.condition.evaluator.internal.model.SupportedOperator
import com.moengage.condition.evaluator.internal.model.datatype.DateTimeDataType
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonPrimitive

/**
 * Evaluates one campaign filter against a tracked ISO-8601 instant; the filter's values are read
 * by its value type (days in the past or future, or an instant) and compared by date.
 */
internal class DateTimeEvaluator : Evaluator {
    private val tag = "ConditionEvaluator_DateTimeEvaluator"
    override fun evaluate(
        campaignAttributeFilter: AttributeFilter,
        trackedAttribute: JsonElement,
    ): Boolean {
        LoggerHandler.log { "$tag evaluate(): $trackedAttribute" }
        return when {
            // The attribute is known to be present here, so with no filter value only EXISTS
            // passes.
            campaignAttributeFilter.value == null -> {
                LoggerHandler.log { "$tag evaluate(): filter value is null" }
                campaignAttributeFilter.operator == SupportedOperator.EXISTS
            }
            else -> {
                // jsonPrimitive throws when the tracked value is an array or object, and nothing
                // here catches it.
                val trackedValue = DateTimeDataType(trackedAttribute.jsonPrimitive.content, DateValueType.ABSOLUTE)
                val filterValue = DateTimeDataType(
                    campaignAttributeFilter.value.jsonPrimitive.content,
                    campaignAttributeFilter.valueType
                ).getValue()
                when (campaignAttributeFilter.operator) {
                    SupportedOperator.ON -> trackedValue.on(filterValue)
                    SupportedOperator.BEFORE -> trackedValue.before(filterValue)
                    SupportedOperator.AFTER -> trackedValue.after(filterValue)
                    // BETWEEN takes value1 as the second bound and reads it with the same
                    // valueType as value. Without value1 the result is false.
                    SupportedOperator.BETWEEN -> {
                        if (campaignAttributeFilter.value1 == null) {
                            LoggerHandler.log { "$tag evaluate(): value1 can't be null for between operator" }
                            false
                        } else trackedValue.isBetween(
                            filterValue,
                            DateTimeDataType(
                                campaignAttributeFilter.value1.jsonPrimitive.content,
                                campaignAttributeFilter.valueType
                            ).getValue()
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
