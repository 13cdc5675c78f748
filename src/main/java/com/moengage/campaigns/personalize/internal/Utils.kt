package com.moengage.campaigns.personalize.internal

import android.content.Context
import com.moengage.campaigns.core.internal.utils.attributesToProperties
import com.moengage.core.LogLevel
import com.moengage.core.analytics.MoEAnalyticsHelper
import com.moengage.core.internal.debugger.validate
import com.moengage.core.internal.executor.Job
import com.moengage.core.internal.model.SdkInstance

private const val TAG = "CAMPAIGNS_CORE_1.4.0_Utils"

/**
 * This functions used to track experiences view or click event
 *
 * @param [eventName]     event which need to be tracked
 * @param [attributes]    it contain the list of experiences on which event need to be tracked
 * @param [isInteractive] whether the event is an interactive one, default value is `false`
 */
internal fun Context.trackExperienceEvent(
    sdkInstance: SdkInstance,
    eventName: String,
    attributes: List<Map<String, Any?>>,
    isInteractive: Boolean = false
) {
    // Tracking runs as a background job, so callers return before validation, and a bad map is
    // reported from the job rather than to the caller.
    sdkInstance.taskHandler.submit(Job("TRACK_EXPERIENCE_EVENT", false) {
        try {
            sdkInstance.logger.log {
                "$TAG trackExperienceEvent(): eventName: $eventName, will track ${attributes.size} events"
            }
            // One event is tracked per map, in list order; duplicate maps produce duplicate
            // events.
            attributes.forEach { map ->
                sdkInstance.logger.log {
                    "$TAG trackExperienceEvent(): attributes: $map"
                }
                // Only key presence is checked, so a map holding "cid" with a null value still
                // passes and is tracked.
                if (map.isValidExperience()) {
                    MoEAnalyticsHelper.trackEvent(
                        context = this,
                        eventName = eventName,
                        properties = attributesToProperties(map, isInteractive),
                        instanceId = sdkInstance.instanceMeta.instanceId
                    )
                } else {
                    // An invalid map is reported through validate instead of being thrown, and the
                    // loop continues with the next map.
                    validate(
                        UnsupportedOperationException(
                            "Invalid `experience_context` attributes, one or more keys are missing"
                        )
                    )
                }
            }
        } catch (e: Throwable) {
            // Any failure, including from trackEvent, ends the remaining maps for this job and is
            // only logged.
            sdkInstance.logger.log(LogLevel.ERROR, e) { "$TAG trackExperienceEvent(): " }
        }
    })
}

/**
 * This function is valid the attributes model needed for the event
 * @return [Boolean]    true if the it satisfy model otherwise false
 */
internal fun Map<String, Any?>.isValidExperience(): Boolean {
    // Both "experience" and "cid" must be present; extra keys are allowed and passed on as
    // properties.
    return containsKey("experience") && containsKey(
        "cid"
    )
}

/**
 * This functions used to track offerings view or click event
 *
 * @param [eventName]           event which need to be tracked
 * @param [offeringAttributes]  attributes of the offering on which event need to be tracked
 * @param [isInteractive]       whether the event is an interactive one, default value is `false`
 * @param [experienceAttribute] experience tracked as clicked along with an offering click, if not empty
 */
internal fun Context.trackOfferingEvent(
    sdkInstance: SdkInstance,
    eventName: String,
    offeringAttributes: Map<String, Any?>,
    isInteractive: Boolean = false,
    experienceAttribute: Map<String, Any?>? = null
) {
    try {
        // The offering job and the follow-up experience job are submitted separately, so an
        // invalid offering does not prevent the experience click from being tracked.
        sdkInstance.taskHandler.submit(Job("TRACK_OFFERING_EVENT", false) {
            try {
                sdkInstance.logger.log {
                    "$TAG trackOfferingEvent(): eventName: $eventName, will track ${offeringAttributes.size}, " +
                            "events attributes: $offeringAttributes"
                }
                // All five offering keys must be present, with any values, including null.
                if (offeringAttributes.isValidOffering()) {
                    MoEAnalyticsHelper.trackEvent(
                        this@trackOfferingEvent,
                        eventName,
                        attributesToProperties(offeringAttributes, isInteractive),
                        instanceId = sdkInstance.instanceMeta.instanceId
                    )
                } else {
                    validate(
                        UnsupportedOperationException(
                            "Invalid `offering_context` attributes, one or more keys are missing"
                        )
                    )
                }
            } catch (e: Throwable) {
                sdkInstance.logger.log(LogLevel.ERROR, e) { "$TAG trackOfferingEvent(): " }
            }
        })
        // The experience click is only tied to MOE_OFFERING_CLICKED, so passing experience
        // attributes with the shown event name has no effect.
        if (eventName == "MOE_OFFERING_CLICKED" &&
            experienceAttribute?.isEmpty() == false
        ) {
            trackExperienceEvent(
                sdkInstance = sdkInstance,
                eventName = "MOE_PERSONALIZATION_MESSAGE_CLICKED",
                attributes = listOf(experienceAttribute),
                isInteractive = isInteractive
            )
        }
    } catch (e: Throwable) {
        // This outer catch covers failures while submitting either job; errors inside a job are
        // handled by that job's own catch.
        sdkInstance.logger.log(LogLevel.ERROR, e) { "$TAG trackOfferingEvent(): " }
    }
}

/**
 * This function is valid the attributes model needed for the event
 * @return [Boolean]    true if the it satisfy model otherwise false
 */
internal fun Map<String, Any?>.isValidOffering() =
    (containsKey("moe_offering_id") && containsKey("moe_offering_name") && containsKey(
        "moe_offering_type"
    ) && containsKey("moe_decision_policy_id") && containsKey(
        "moe_decision_policy_name"
    ))
