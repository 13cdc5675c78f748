package com.moengage.inapp.internal

import android.content.Context
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.notifier.Notifier
import com.moengage.inapp.internal.observers.InAppStateObserver

/**
 * Sets the in-app module up for an SDK instance and holds what the module keeps across instances.
 */
internal object InAppModuleManager {

    private const val tag = "InApp_9.9.1_InAppModuleManager"

    /**
     * Registers the module's state observer for the instance: app, user and SDK state changes of
     * the instance reach the in-app handlers from then on.
     */
    fun initialiseModule(context: Context, sdkInstance: SdkInstance) {
        sdkInstance.logger.log { "$tag initialiseModule() : " }
        // The application context is used, so the observer does not keep the caller's context
        // alive.
        val observer = InAppStateObserver(context.applicationContext, sdkInstance)
        // One observer serves all three kinds of change. Each call creates and registers another
        // observer.
        Notifier.addAppStateObserver(sdkInstance, observer)
        Notifier.addUserStateObserver(sdkInstance, observer)
        Notifier.addSdkTrackingStateObserver(sdkInstance, observer)
    }

    /**
     * Drops everything the module cached, for every instance; called when the last instance is
     * de-initialised.
     */
    fun clearCachedData() {
        // This affects every instance, not just one.
        InAppInstanceProvider.clearAll()
    }
}
