package com.moengage.condition.evaluator

import com.moengage.condition.evaluator.internal.FilterConditionEvaluator
import com.moengage.condition.evaluator.internal.decodeJsonElement
import com.moengage.condition.evaluator.internal.model.AttributeFilter
import com.moengage.condition.evaluator.internal.model.SupportedFilterOperator
import com.moengage.condition.evaluator.internal.toJsonObject
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * This class would be used to evaluate campaign filter against the event attribute passed in the [trackEvent] API
 * @see evaluate
 */
class ConditionEvaluator {

    private val tag = "ConditionEvaluator_ConditionEvaluator"

    /**
     * To evaluate the campaign filter against new `trackEvent` attributes
     *
     * @param trackedEventAttributes a map object representing the data received in `trackEvent`
     * @param campaignFilterCondition a map object representing `filters` field from the campaign json
     * @return A boolean value representing if the criteria for running the campaign is passed or not
     */
    fun evaluate(
        campaignFilterCondition: Map<String, Any>,
        trackedEventAttributes: Map<String, Any>
    ): Boolean {
        LoggerHandler.log(
            message = {
                "$tag evaluate(): campaignFilterCondition = $campaignFilterCondition," +
                    " trackedEventAttributes = $trackedEventAttributes"
            }
        )

        // The maps are converted to JsonObject and evaluated by the overload below.
        return evaluate(
            campaignFilterCondition.toJsonObject(),
            trackedEventAttributes.toJsonObject()
        )
    }

    /**
     * To evaluate the campaign filter against new `trackEvent` attributes
     *
     * @param trackedEventAttributes a JsonObject object representing the data received in `trackEvent`
     * @param campaignFilterCondition a JsonObject object representing `filters` field from the campaign json
     * @return A boolean value representing if the criteria for running the campaign is passed or not
     */
    fun evaluate(
        campaignFilterCondition: JsonObject,
        trackedEventAttributes: JsonObject
    ): Boolean {
        LoggerHandler.log(
            message = {
                "$tag evaluate(): campaignFilterCondition = $campaignFilterCondition," +
                    " trackedEventAttributes = $trackedEventAttributes"
            }
        )

        return try {
            // No "filters" key means nothing to check, so the campaign passes. A non-array value
            // throws and ends in false below.
            val campaignFilters = campaignFilterCondition["filters"]?.jsonArray ?: run {
                LoggerHandler.log(message = { "$tag evaluate(): no campaign filter available" })
                return true
            }
            // Holds only the latest filter's result. OR returns on the first true and AND on the
            // first false; otherwise the last result decides, e.g. [false, true] under a missing
            // operator gives true.
            var isFilterSatisfied = false
            campaignFilters.forEach { filter ->
                isFilterSatisfied = filter.jsonObject.takeIf {
                    it.containsKey("filter_operator")
                }?.let {
                    evaluateFilters(
                        campaignFilter = it,
                        trackedEventAttribute = trackedEventAttributes
                    )
                } ?: decodeJsonElement(AttributeFilter.serializer(), filter).let {
                    FilterConditionEvaluator(it).evaluate(trackedEventAttributes)
                }
                when (campaignFilterCondition["filter_operator"]?.jsonPrimitive?.content) {
                    SupportedFilterOperator.OR.value -> {
                        if (isFilterSatisfied) {
                            LoggerHandler.log(
                                message = { "$tag evaluate(): success for OR condition" }
                            )
                            return true
                        }
                    }
                    SupportedFilterOperator.AND.value -> {
                        if (isFilterSatisfied.not()) {
                            LoggerHandler.log(
                                message = { "$tag evaluate(): Failure for AND condition" }
                            )
                            return false
                        }
                    }
                }
            }
            LoggerHandler.log(
                message = { "$tag evaluate(): evaluation success? ${campaignFilters.size == 0 || isFilterSatisfied}" }
            )
            // An empty "filters" array passes.
            campaignFilters.size == 0 || isFilterSatisfied
        } catch (throwable: Throwable) {
            LoggerHandler.log(LogLevel.ERROR, throwable) { "$tag evaluate(): " }
            false
        }
    }

    /**
     * Method to extract the first level attribute object from the tracked data
     * Pass the extracted attribute to the condition evaluator to evaluate the result
     */
    private fun evaluateFilters(
        campaignFilter: JsonObject,
        trackedEventAttribute: JsonObject
    ): Boolean {
        LoggerHandler.log(
            message = {
                "$tag evaluateFilters(): campaignFilter = $campaignFilter," +
                    " trackedEventAttribute = $trackedEventAttribute"
            }
        )

        // A group with "data_type" targets the tracked attribute called "name"; its filters run
        // against each element of that attribute.
        if (campaignFilter.containsKey("data_type")) {
            val dataType = campaignFilter["data_type"]?.jsonPrimitive?.content
            val attributeName = campaignFilter["name"]?.jsonPrimitive?.content

            var trackedObjects = JsonArray(emptyList())
            if (trackedEventAttribute.containsKey(attributeName)) {
                // An object is wrapped as a one-element list; any other value must be an array of
                // objects, or it throws.
                if (dataType == "object") {
                    trackedEventAttribute[attributeName]?.jsonObject?.let {
                        trackedObjects = JsonArray(
                            trackedObjects + it
                        )
                    }
                } else {
                    trackedEventAttribute[attributeName]?.let {
                        trackedObjects = it.jsonArray
                    }
                }
            }

            // One matching element is enough. A missing attribute leaves the list empty, so the
            // group fails.
            trackedObjects.forEach {
                if (evaluate(campaignFilterCondition = campaignFilter, trackedEventAttributes = it.jsonObject)) {
                    LoggerHandler.log(
                        message = {
                            "$tag evaluateFilters(): success"
                        }
                    )
                    return true
                }
            }
            LoggerHandler.log(
                message = {
                    "$tag evaluateFilters(): failed, no matching attribute"
                }
            )
            return false
        }

        // Without "data_type", the group is checked against the same top-level attributes.
        return evaluate(campaignFilter, trackedEventAttribute)
    }
}
