package com.moengage.campaigns.personalize

import android.content.Context
import com.moengage.campaigns.personalize.internal.trackExperienceEvent
import com.moengage.campaigns.personalize.internal.trackOfferingEvent
import com.moengage.core.internal.SdkInstanceManager
import com.moengage.core.internal.logger.Logger

/**
 * Utility functions to track the personalization events.
 */
object MoEPersonalizeHelper {

    private val tag = "CAMPAIGNS_CORE_1.4.0_MoEPersonalizeHelper"

    /**
     * This method is used to track the experiences view from an implicit or an explicit user.
     * The event name is "MOE_PERSONALIZATION_MESSAGE_SHOWN".
     *
     * @param [context]             context which is used to track the event.
     *
     * @param [experienceAttributes] it contain following attributes:
     *
     * - cid: campaign Id of experience, this is a `Required` attribute, pass it properly.
     * - experience: experience name, this is a `Required` attribute, pass it properly.
     *
     */
    @JvmOverloads
    fun experienceShown(
        context: Context,
        experienceAttributes: Map<String, Any?>,
        workspaceId: String? = null,
    ) {
        // A null workspaceId is passed straight through; only a null instance from the lookup
        // stops tracking, and that is logged rather than thrown so callers never see an error.
        val sdkInstance = SdkInstanceManager.getSdkInstance(workspaceId)
        if (sdkInstance == null) {
            Logger.print { "$tag experienceShown() : workspaceId is invalid" }
            return
        }
        // A single map is wrapped in a one-element list so both overloads share the same
        // background tracking path.
        context.trackExperienceEvent(
            sdkInstance = sdkInstance,
            eventName = "MOE_PERSONALIZATION_MESSAGE_SHOWN",
            attributes = listOf(experienceAttributes)
        )
    }

    /**
     * This method is used to track the experiences view from an implicit or an explicit user.
     * The event name is "MOE_PERSONALIZATION_MESSAGE_SHOWN".
     *
     * @param [context]             context which is used to track the event
     *
     * @param [experienceAttributes] [List] of [Map] of [String] and [Any], provide
     * - [cid] campaign Id of experience and
     * - [experience] experience name,
     * both for this map
     *
     */
    @JvmOverloads
    fun experienceShown(
        context: Context,
        experienceAttributes: List<Map<String, Any?>>,
        workspaceId: String? = null,
    ) {
        // An empty list still submits a job, which logs zero events and tracks nothing.
        val sdkInstance = SdkInstanceManager.getSdkInstance(workspaceId)
        if (sdkInstance == null) {
            Logger.print { "$tag experienceShown() : workspaceId is invalid" }
            return
        }
        // Each map in the list is validated and tracked on its own, so one map missing cid or
        // experience does not stop the others.
        context.trackExperienceEvent(
            sdkInstance = sdkInstance,
            eventName = "MOE_PERSONALIZATION_MESSAGE_SHOWN",
            attributes = experienceAttributes
        )
    }

    /**
     * This method is used to track the experiences click from an implicit or an explicit user.
     * The event name is "MOE_PERSONALIZATION_MESSAGE_CLICKED".
     *
     * @param [context]             context which is used to track the event.
     *
     * @param [experienceAttributes] it contain following attributes:
     *
     * - cid: campaign Id of experience, this is a `Required` attribute, pass it properly.
     * - experience: experience name, this is a `Required` attribute, pass it properly.
     *
     */
    @JvmOverloads
    fun experienceClicked(
        context: Context,
        experienceAttributes: Map<String, Any?>,
        workspaceId: String? = null,
    ) {
        val sdkInstance = SdkInstanceManager.getSdkInstance(workspaceId)
        if (sdkInstance == null) {
            Logger.print { "$tag experienceClicked() : workspaceId is invalid" }
            return
        }
        // The trailing true marks the click as interactive; the shown event omits it and stays
        // non-interactive.
        context.trackExperienceEvent(
            sdkInstance = sdkInstance,
            eventName = "MOE_PERSONALIZATION_MESSAGE_CLICKED",
            attributes = listOf(experienceAttributes),
            true
        )
    }

    /**
     * This method is used to track the experiences click from an implicit or an explicit user.
     * The event name is "MOE_PERSONALIZATION_MESSAGE_CLICKED".
     *
     * @param [context]             context which is used to track the event
     *
     * @param [experienceAttributes] [List] of [Map] of [String] and [Any], provide
     * - `cid` campaign Id of experience and
     * - `experience` experience name,
     * both for this map
     *
     */
    @JvmOverloads
    fun experienceClicked(
        context: Context,
        experienceAttributes: List<Map<String, Any?>>,
        workspaceId: String? = null,
    ) {
        val sdkInstance = SdkInstanceManager.getSdkInstance(workspaceId)
        if (sdkInstance == null) {
            Logger.print { "$tag experienceClicked() : workspaceId is invalid" }
            return
        }
        // Same interactive flag as the single-map click, so both overloads produce identical
        // events per map.
        context.trackExperienceEvent(
            sdkInstance = sdkInstance,
            eventName = "MOE_PERSONALIZATION_MESSAGE_CLICKED",
            attributes = experienceAttributes,
            true
        )
    }

    /**
     * This method is used to track an offering view from an implicit or an explicit user.
     * The event name is "MOE_OFFERING_SHOWN".
     *
     * @param [context]            context which is used to track the event
     *
     * @param [offeringAttribute] [Map] of [String] and [Any], which is contain following attributes:
     * - `moe_offering_id` : unique identifier of the offering
     * - `moe_offering_name` : name of the offering
     * - `moe_offering_type` : type of the offering
     * - `moe_decision_policy_id` : decision policy associated with the offered campaign.
     * - `moe_decision_policy_name` : decision policy associated with the offered campaign.
     *
     * All attributes are `Required` attribute.
     *
     */
    @JvmOverloads
    fun offeringShown(
        context: Context,
        offeringAttribute: Map<String, Any?>,
        workspaceId: String? = null,
    ) {
        // Offering shown never passes experience attributes, so no experience event is tracked
        // alongside it.
        val sdkInstance = SdkInstanceManager.getSdkInstance(workspaceId)
        if (sdkInstance == null) {
            Logger.print { "$tag offeringShown() : workspaceId is invalid" }
            return
        }
        context.trackOfferingEvent(
            sdkInstance = sdkInstance,
            eventName = "MOE_OFFERING_SHOWN",
            offeringAttributes = offeringAttribute
        )
    }

    /**
     * This method is used to track an offering click from an implicit or an explicit user.
     * The event name is "MOE_OFFERING_CLICKED".
     *
     * @param [context]            context which is used to track the event.
     *
     * @param [offeringAttribute] [Map] of [String] and [Any], which is contain following attributes:
     * - `moe_offering_id` : unique identifier of the offering
     * - `moe_offering_name` : name of the offering
     * - `moe_offering_type` : type of the offering
     * - `moe_decision_policy_id` : decision policy associated with the offered campaign.
     * - `moe_decision_policy_name` : decision policy associated with the offered campaign.
     *
     * All attributes are `Required` attribute.
     *
     * @param [experienceAttribute]: [Map] of [String] and [Any] which contain following attributes:
     * - `cid` : campaign id of experience
     * - `experience` : experience name
     *
     */
    @JvmOverloads
    fun offeringClicked(
        context: Context,
        offeringAttribute: Map<String, Any?>,
        experienceAttribute: Map<String, Any?>? = null,
        workspaceId: String? = null,
    ) {
        // With named arguments Kotlin callers can skip experienceAttribute, but Java callers of
        // the generated overloads must pass it before workspaceId.
        val sdkInstance = SdkInstanceManager.getSdkInstance(workspaceId)
        if (sdkInstance == null) {
            Logger.print { "$tag offeringClicked() : workspaceId is invalid" }
            return
        }
        // A non-empty experienceAttribute also produces a MOE_PERSONALIZATION_MESSAGE_CLICKED
        // event with the same interactive flag; null or empty adds nothing.
        context.trackOfferingEvent(
            sdkInstance = sdkInstance,
            eventName = "MOE_OFFERING_CLICKED",
            offeringAttributes = offeringAttribute,
            isInteractive = true,
            experienceAttribute = experienceAttribute
        )
    }
}
