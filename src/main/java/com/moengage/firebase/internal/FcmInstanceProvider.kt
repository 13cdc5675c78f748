package com.moengage.firebase.internal

import com.moengage.core.internal.cache.CachedInstanceProvider
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.notifier.Notifier
import com.moengage.firebase.internal.observer.FcmStateObserver

/**
 * Per-instance state of the push-token module: the state observer registered for each instance.
 */
internal object FcmInstanceProvider {

    private val stateObservers = CachedInstanceProvider<FcmStateObserver>()

    /**
     * The instance's observer, created and registered with the notifier on first use.
     */
    fun getStateObserver(sdkInstance: SdkInstance): FcmStateObserver {
        // Keyed by instance id. Registration with the notifier sits inside the creation block, so
        // it happens only when the observer is first created.
        return stateObservers.getOrPut(sdkInstance.instanceMeta.instanceId) {
            FcmStateObserver(sdkInstance).also { Notifier.addSdkTrackingStateObserver(sdkInstance, it) }
        }
    }

    fun removeInstance(instanceId: String) {
        // Only the cached observer is dropped. Nothing here takes it off the notifier.
        stateObservers.removeInstance(instanceId)
    }
}
