/*
 * Decides whether a tracked single-string attribute satisfies a campaign filter. The tracked
 * primitive's content is wrapped in a StringDataType carrying the filter's case-sensitivity flag.
 * Every filter string is passed through getCaseSensitiveValue with the same flag before it is
 * handed to the matching StringDataType comparison. Single-value operators read value as a
 * primitive, while IN and the IN_THE_FOLLOWING operators read it as a JSON array and succeed when
 * any entry matches. Without caseSensitive or value only EXISTS can succeed, and unhandled
 * operators give false.
 */
package com.moengage.condition.evaluator.internal.evaluators

import com.moengage.condition.evaluator.LoggerHandler
import com.moengage.condition.evaluator.internal.getCaseSensitiveValue
import com.moengage.condition.evaluator.internal.model.AttributeFilter
import com.moengage.condition.evaluator.internal.model.SupportedOperator
import com.moengage.condition.evaluator.internal.model.datatype.StringDataType
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

internal class StringEvaluator : Evaluator {
    private val tag = "ConditionEvaluator_StringEvaluator"
    override fun evaluate(
        campaignAttributeFilter: AttributeFilter,
        trackedAttribute: JsonElement,
    ): Boolean {
        LoggerHandler.log { "$tag evaluate(): $trackedAttribute" }
        return when {
            // Both fields are required before any operator is tried, including EMPTY, which never
            // reads value but still returns false when value or caseSensitive is missing.
            campaignAttributeFilter.caseSensitive == null || campaignAttributeFilter.value == null -> {
                LoggerHandler.log { "$tag evaluate(): caseSensitive or value is null" }
                campaignAttributeFilter.operator == SupportedOperator.EXISTS
            }
            else -> {
                // jsonPrimitive.content throws if the tracked attribute is an array or object, and
                // a JSON number is compared by its literal text, e.g. 42 as "42".
                val trackedValue = StringDataType(
                    trackedAttribute.jsonPrimitive.content,
                    campaignAttributeFilter.caseSensitive
                )
                when (campaignAttributeFilter.operator) {
                    SupportedOperator.IN -> {
                        // IN means equality with any list entry, and find stops at the first
                        // match; e.g. tracked "Pune" against ["Delhi", "Pune", "Goa"] checks two
                        // entries and returns true.
                        campaignAttributeFilter.value.jsonArray.find {
                            return@find trackedValue.isEqual(
                                getCaseSensitiveValue(
                                    it.jsonPrimitive.content,
                                    campaignAttributeFilter.caseSensitive
                                )
                            )
                        } != null
                    }
                    SupportedOperator.EQUAL_TO -> trackedValue.isEqual(
                        getCaseSensitiveValue(
                            campaignAttributeFilter.value.jsonPrimitive.content,
                            campaignAttributeFilter.caseSensitive
                        )
                    )
                    SupportedOperator.CONTAINS -> trackedValue.contains(
                        getCaseSensitiveValue(
                            campaignAttributeFilter.value.jsonPrimitive.content,
                            campaignAttributeFilter.caseSensitive
                        )
                    )
                    SupportedOperator.CONTAINS_IN_THE_FOLLOWING -> {
                        // This works like IN but matches substrings: it is true if the tracked
                        // value contains at least one of the listed strings.
                        campaignAttributeFilter.value.jsonArray.find {
                            return@find trackedValue.contains(
                                getCaseSensitiveValue(
                                    it.jsonPrimitive.content,
                                    campaignAttributeFilter.caseSensitive
                                )
                            )
                        } != null
                    }
                    SupportedOperator.STARTS_WITH -> trackedValue.startsWith(
                        getCaseSensitiveValue(
                            campaignAttributeFilter.value.jsonPrimitive.content,
                            campaignAttributeFilter.caseSensitive
                        )
                    )
                    SupportedOperator.ENDS_WITH -> trackedValue.endsWith(
                        getCaseSensitiveValue(
                            campaignAttributeFilter.value.jsonPrimitive.content,
                            campaignAttributeFilter.caseSensitive
                        )
                    )
                    SupportedOperator.STARTS_WITH_IN_THE_FOLLOWING -> {
                        // This is true if the tracked value begins with any listed prefix, checked
                        // in list order until the first hit.
                        campaignAttributeFilter.value.jsonArray.find {
                            return@find trackedValue.startsWith(
                                getCaseSensitiveValue(
                                    it.jsonPrimitive.content,
                                    campaignAttributeFilter.caseSensitive
                                )
                            )
                        } != null
                    }
                    SupportedOperator.ENDS_WITH_IN_THE_FOLLOWING -> {
                        // This is true if the tracked value ends with any listed suffix, checked
                        // in list order until the first hit.
                        campaignAttributeFilter.value.jsonArray.find {
                            return@find trackedValue.endsWith(
                                getCaseSensitiveValue(
                                    it.jsonPrimitive.content,
                                    campaignAttributeFilter.caseSensitive
                                )
                            )
                        } != null
                    }
                    // isBlank counts both an empty string and whitespace-only text such as "  " as
                    // empty.
                    SupportedOperator.EMPTY -> trackedValue.getValue().isBlank()
                    else -> {
                        LoggerHandler.log { "$tag evaluate(): operator not supported" }
                        false
                    }
                }
            }
        }
    }
}
