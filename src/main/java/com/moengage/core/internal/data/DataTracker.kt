/*
 * Turns tracking calls into stored events. An event is dropped while the SDK is not operational or
 * data tracking is opted out. Otherwise it is stamped with the current time, added to the
 * instance's repository and passed to the notifier. User attributes take the same path as an event
 * named USER_ATTRIBUTE_EVENT, followed by a separate attribute notification.
 */
package com.moengage.core.internal.data

import android.content.Context
import com.moengage.core.LogLevel
import com.moengage.core.Properties
import com.moengage.core.internal.CoreInstanceProvider
import com.moengage.core.internal.model.Attribute
import com.moengage.core.internal.model.Event
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.notifier.Notifier
import com.moengage.core.internal.state.isOperational
import com.moengage.core.internal.utils.currentMillis
import org.json.JSONObject

/**
 * Stores what an instance tracks, to be batched and sent later by the reports manager.
 */
internal class DataTracker(private val sdkInstance: SdkInstance) {

    private val tag = "Core_DataTracker"

    fun trackEvent(context: Context, eventName: String, properties: Properties) {
        try {
            // Both checks run before the event is built, so a blocked call stores nothing and
            // notifies no one.
            if (!sdkInstance.isOperational() || !context.isDataTrackingEnabled(sdkInstance)) {
                sdkInstance.logger.log { "$tag trackEvent() : Tracking is blocked, $eventName dropped." }
                return
            }
            val event = Event(eventName, JSONObject(properties.attributes), properties.isInteractive, currentMillis())
            CoreInstanceProvider.getRepositoryForInstance(context, sdkInstance).addEvent(event)
            Notifier.onEventTracked(sdkInstance, event)
        } catch (t: Throwable) {
            // Failures from building, storing or notifying are logged here and never reach the
            // caller.
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag trackEvent() : " }
        }
    }

    /**
     * A user attribute is sent as an event of its own.
     */
    fun trackUserAttribute(context: Context, attribute: Attribute) {
        trackEvent(context, USER_ATTRIBUTE_EVENT, Properties().addAttribute(attribute.name, attribute.value))
        // This runs even when trackEvent dropped the event or failed, because trackEvent reports
        // neither case back.
        Notifier.onUserAttributeTracked(sdkInstance, attribute)
    }

    companion object {
        const val USER_ATTRIBUTE_EVENT = "EVENT_ACTION_USER_ATTRIBUTE"
    }
}
