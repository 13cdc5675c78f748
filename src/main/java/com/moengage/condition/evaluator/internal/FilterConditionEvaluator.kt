/*
 * Decides whether one campaign attribute filter holds for a set of tracked attributes. It finds
 * the attribute by the filter's name, picks an evaluator from the filter's data type string, lets
 * that evaluator judge the raw JSON value, and then inverts the result when negate is set.
 */
package com.moengage.condition.evaluator.internal

import com.moengage.condition.evaluator.LoggerHandler
import com.moengage.condition.evaluator.internal.evaluators.DateTimeEvaluator
import com.moengage.condition.evaluator.internal.evaluators.DoubleArrayEvaluator
import com.moengage.condition.evaluator.internal.evaluators.DoubleEvaluator
import com.moengage.condition.evaluator.internal.evaluators.StringArrayEvaluator
import com.moengage.condition.evaluator.internal.evaluators.StringEvaluator
import com.moengage.condition.evaluator.internal.model.AttributeFilter
import com.moengage.condition.evaluator.internal.model.SupportedOperator
import kotlinx.serialization.json.JsonObject

/**
 * Evaluates one campaign filter against the tracked attribute of the same name, with the
 * evaluator of the filter's data type, and applies the filter's negate flag.
 */
internal class FilterConditionEvaluator(private val campaignAttributeFilter: AttributeFilter) {

    private val tag = "ConditionEvaluator_FilterConditionEvaluator"

    fun evaluate(trackedEventAttributes: JsonObject): Boolean {
        LoggerHandler.log { "$tag evaluate(): filter = $campaignAttributeFilter" }
        // A missing key gives null. The run block then returns from evaluate itself, so no
        // evaluator is built.
        val trackedAttribute = trackedEventAttributes[campaignAttributeFilter.name] ?: run {
            // A missing attribute satisfies only a negated EXISTS ("does not exist").
            LoggerHandler.log { "$tag evaluate(): attribute not tracked" }
            return campaignAttributeFilter.operator == SupportedOperator.EXISTS && campaignAttributeFilter.negate
        }
        // A new evaluator is built on each call. The type strings must match exactly, so for
        // example "Double" falls to the else branch.
        val evaluator = when (campaignAttributeFilter.dataType) {
            "string" -> StringEvaluator()
            "double" -> DoubleEvaluator()
            "string_array" -> StringArrayEvaluator()
            "double_array" -> DoubleArrayEvaluator()
            "datetime" -> DateTimeEvaluator()
            else -> {
                LoggerHandler.log { "$tag evaluate(): data type not supported" }
                // An unsupported type returns false before negate is applied, so a negated filter
                // of that type is also false.
                return false
            }
        }
        val isSatisfied = evaluator.evaluate(campaignAttributeFilter, trackedAttribute)
        // Negation happens here, after the evaluator, although DoubleArrayEvaluator also reads
        // negate to pick its array mode. For example, a negated EQUAL_TO that the evaluator finds
        // true returns false.
        return if (campaignAttributeFilter.negate) !isSatisfied else isSatisfied
    }
}
