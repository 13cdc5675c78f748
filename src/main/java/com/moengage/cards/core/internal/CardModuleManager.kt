/*
 * Registers the cards module as an app-background listener at most once. When the app goes to the
 * background, it forwards the event to the card controller of every known SDK instance.
 */
package com.moengage.cards.core.internal

import android.content.Context
import com.moengage.core.internal.SdkInstanceManager
import com.moengage.core.internal.lifecycle.LifecycleManager
import com.moengage.core.internal.listeners.AppBackgroundListenerInternal
import com.moengage.core.internal.logger.Logger

internal object CardModuleManager : AppBackgroundListenerInternal {

    private var hasInitialised = false
    private const val tag = "${TAG}CardModuleManager"
    private val lock = Any()

    fun initialiseModule() {
        // Checked once without the lock for a fast return, then again inside it, so concurrent
        // first calls register the listener only once.
        if (hasInitialised) {
            return
        }

        synchronized(lock) {
            if (hasInitialised) {
                return
            }

            Logger.print { "$tag initialiseModule() : Initialising Cards module" }

            // Listener for app background state
            LifecycleManager.addBackgroundListener(this)
            hasInitialised = true
        }
    }

    override fun onAppBackground(context: Context) {
        Logger.print { "$tag onAppBackground() : " }
        // getControllerForInstance creates a controller for any instance that has none yet, so
        // every instance receives the background callback.
        for (sdkInstance in SdkInstanceManager.getAllInstances().values) {
            CardInstanceProvider.getControllerForInstance(sdkInstance).onAppBackground(context)
        }
    }
}
