/*
 * Keeps a synchronized set of ActionObservers and forwards each tracked event or user attribute to
 * every registered observer on the caller's thread. Both notifications go through notifyObservers.
 * It holds the set's lock while iterating, so adds and removes from other threads wait until
 * delivery ends.
 */
package com.moengage.core.internal.notifier.action

import com.moengage.core.LogLevel
import com.moengage.core.internal.model.Attribute
import com.moengage.core.internal.model.Event
import com.moengage.core.internal.model.SdkInstance
import java.util.Collections

internal class ActionNotifier(private val sdkInstance: SdkInstance) {

    private val tag = "Core_ActionNotifier"

    /**
     * A set, so an observer added twice is held once and needs only one removeObserver.
     */
    private val observers = Collections.synchronizedSet(mutableSetOf<ActionObserver>())

    fun addObserver(observer: ActionObserver) {
        observers.add(observer)
    }

    fun removeObserver(observer: ActionObserver) {
        observers.remove(observer)
    }

    fun onEventTracked(event: Event) = notifyObservers { it.onEventTracked(event) }

    fun onUserAttributeTracked(attribute: Attribute) = notifyObservers { it.onUserAttributeTracked(attribute) }

    private fun notifyObservers(action: (ActionObserver) -> Unit) {
        synchronized(observers) {
            for (observer in observers) {
                try {
                    action(observer)
                } catch (t: Throwable) {
                    sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag notifyObservers() : " }
                }
            }
        }
    }
}
