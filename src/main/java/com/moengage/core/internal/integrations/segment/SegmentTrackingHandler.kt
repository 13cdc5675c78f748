/*
 * Maps a partner's event and user-attribute calls onto the public analytics helper, addressed by
 * the instance's id. Every key of the event's JSON properties is copied into a Properties object.
 * Each user attribute becomes its own setUserAttribute call.
 */
package com.moengage.core.internal.integrations.segment

import android.content.Context
import com.moengage.core.Properties
import com.moengage.core.analytics.MoEAnalyticsHelper
import com.moengage.core.internal.model.SdkInstance
import org.json.JSONObject

/**
 * Turns the partner's calls into the SDK's own tracking calls.
 */
internal class SegmentTrackingHandler {

    fun trackEvent(context: Context, eventName: String, properties: JSONObject, sdkInstance: SdkInstance) {
        val eventProperties = Properties()
        // opt passes each value as stored, so a JSON null arrives as JSONObject.NULL.
        properties.keys().forEach { key -> eventProperties.addAttribute(key, properties.opt(key)) }
        MoEAnalyticsHelper.trackEvent(context, eventName, eventProperties, sdkInstance.instanceMeta.instanceId)
    }

    fun trackUserAttribute(context: Context, sdkInstance: SdkInstance, userAttributes: Map<String, Any>) {
        userAttributes.forEach { (name, value) ->
            MoEAnalyticsHelper.setUserAttribute(context, name, value, sdkInstance.instanceMeta.instanceId)
        }
    }
}
