package com.moengage.trigger.evaluator.internal

import android.content.Context
import com.moengage.core.internal.cache.CachedInstanceProvider
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.notifier.Notifier

/**
 * Per-instance state of the trigger evaluator: the state observer registered for each instance.
 */
internal object TriggerEvaluatorInstanceProvider {

    /**
     * Keyed by instance id, so each instance has one observer.
     */
    private val stateObservers = CachedInstanceProvider<TriggerEvaluatorStateObserver>()

    /**
     * The instance's observer, created and registered with the notifier on first use.
     */
    fun getStateObserver(context: Context, sdkInstance: SdkInstance): TriggerEvaluatorStateObserver {
        // Registration runs inside the creation block, so an observer is added to the notifier
        // once, when it is created, not on every lookup.
        return stateObservers.getOrPut(sdkInstance.instanceMeta.instanceId) {
            TriggerEvaluatorStateObserver(context, sdkInstance)
                .also { Notifier.addSdkTrackingStateObserver(sdkInstance, it) }
        }
    }

    /**
     * Drops the cached observer; a later getStateObserver creates and registers a new one.
     */
    fun removeInstance(instanceId: String) {
        stateObservers.removeInstance(instanceId)
    }
}
