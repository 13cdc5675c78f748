package com.moengage.condition.evaluator.internal.evaluators

import com.moengage.condition.evaluator.internal.model.AttributeFilter
import kotlinx.serialization.json.JsonElement

/**
 * Evaluates one campaign filter against the tracked value of its attribute, for one data type.
 */
internal interface Evaluator {

    /**
     * FilterConditionEvaluator calls this only for a present attribute and applies negate itself.
     */
    fun evaluate(campaignAttributeFilter: AttributeFilter, trackedAttribute: JsonElement): Boolean
}
