/*
 * Decides whether a tracked attribute holding a JSON array of strings satisfies a campaign filter.
 * Each array element becomes a StringDataType built with the filter's case-sensitivity flag, and
 * the elements are collected into a StringArrayDataType. Each filter value goes through
 * getCaseSensitiveValue with that same flag before comparison. A filter type decides whether any
 * or all tracked elements must match: the string-style operators delegate to StringArrayDataType,
 * while IN is resolved here by scanning the tracked elements against the filter list. A missing
 * value or caseSensitive leaves only EXISTS able to succeed, and an empty tracked array is always
 * false.
 */
package com.moengage.condition.evaluator.internal.evaluators

import com.moengage.condition.evaluator.LoggerHandler
import com.moengage.condition.evaluator.internal.getCaseSensitiveValue
import com.moengage.condition.evaluator.internal.model.ArrayFilterType
import com.moengage.condition.evaluator.internal.model.AttributeFilter
import com.moengage.condition.evaluator.internal.model.SupportedOperator
import com.moengage.condition.evaluator.internal.model.datatype.StringArrayDataType
import com.moengage.condition.evaluator.internal.model.datatype.StringDataType
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

internal class StringArrayEvaluator : Evaluator {
    private val tag = "ConditionEvaluator_StringArrayEvaluator"
    override fun evaluate(
        campaignAttributeFilter: AttributeFilter,
        trackedAttribute: JsonElement,
    ): Boolean {
        LoggerHandler.log { "$tag evaluate(): $trackedAttribute" }
        return when {
            campaignAttributeFilter.value == null || campaignAttributeFilter.caseSensitive == null -> {
                LoggerHandler.log { "$tag evaluate(): filter value or caseSensitive or arrayFilterType is null" }
                campaignAttributeFilter.operator == SupportedOperator.EXISTS
            }
            else -> {
                // Negated filters or a missing array filter type fall back to ANY_OF
                val filterType = if (!campaignAttributeFilter.negate && campaignAttributeFilter.arrayFilterType != null) {
                    // For example, a filter with negate set to true and ALL_OF still evaluates as
                    // ANY_OF.
                    campaignAttributeFilter.arrayFilterType
                } else {
                    ArrayFilterType.ANY_OF
                }
                val data = StringArrayDataType(
                    trackedAttribute.jsonArray.map {
                        StringDataType(it.jsonPrimitive.content, campaignAttributeFilter.caseSensitive)
                    }
                )
                // This runs before the operator switch, so an empty array fails every operator
                // instead of letting ALL_OF under IN succeed with nothing to check.
                if (data.getValue().isEmpty()) {
                    LoggerHandler.log { "$tag evaluate(): tracked value is empty" }
                    return false
                }
                when (campaignAttributeFilter.operator) {
                    SupportedOperator.EQUAL_TO -> data.isEqual(
                        getCaseSensitiveValue(
                            campaignAttributeFilter.value.jsonPrimitive.content,
                            campaignAttributeFilter.caseSensitive
                        ), filterType
                    )
                    SupportedOperator.CONTAINS -> data.contains(
                        getCaseSensitiveValue(
                            campaignAttributeFilter.value.jsonPrimitive.content,
                            campaignAttributeFilter.caseSensitive
                        ), filterType
                    )
                    SupportedOperator.STARTS_WITH -> data.startsWith(
                        getCaseSensitiveValue(
                            campaignAttributeFilter.value.jsonPrimitive.content,
                            campaignAttributeFilter.caseSensitive
                        ), filterType
                    )
                    SupportedOperator.ENDS_WITH -> data.endsWith(
                        getCaseSensitiveValue(
                            campaignAttributeFilter.value.jsonPrimitive.content,
                            campaignAttributeFilter.caseSensitive
                        ), filterType
                    )
                    SupportedOperator.IN -> {
                        // Filter values get the same case treatment as the tracked elements, so
                        // the plain list contains() check compares like with like.
                        val filterValues = campaignAttributeFilter.value.jsonArray.map {
                            getCaseSensitiveValue(
                                it.jsonPrimitive.content,
                                campaignAttributeFilter.caseSensitive
                            )
                        }
                        // ANY_OF exits true on the first tracked element found in the filter list,
                        // and ALL_OF exits false on the first one not found. ALL_OF therefore
                        // means every tracked element must appear among the filter values, not the
                        // reverse. Example: tracked [a, b] with filter [a] gives true for ANY_OF
                        // and false for ALL_OF.
                        for (trackedElement in data.getValue()) {
                            if (filterValues.contains(trackedElement.getValue())) {
                                if (filterType == ArrayFilterType.ANY_OF) {
                                    return true
                                }
                            } else {
                                if (filterType == ArrayFilterType.ALL_OF) {
                                    return false
                                }
                            }
                        }
                        // This is reached only when no early exit fired. For ALL_OF, every element
                        // matched, giving true; for ANY_OF, none matched, giving false.
                        filterType == ArrayFilterType.ALL_OF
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
