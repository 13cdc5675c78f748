/*
 * Registers with one Application at a time for activity callbacks and counts started activities.
 * The first start marks the app as foreground. The stop that returns the count to zero marks it as
 * background and calls every background listener. Listeners are copied out of the synchronized set
 * first, so a listener may add or remove listeners during the call. One listener's exception is
 * logged without skipping the others. Registering a different Application unregisters the previous
 * one and resets the count.
 */
package com.moengage.core.internal.lifecycle

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import com.moengage.core.LogLevel
import com.moengage.core.internal.SdkInstanceManager
import com.moengage.core.internal.listeners.AppBackgroundListenerInternal
import com.moengage.core.internal.logger.Logger
import java.util.Collections

/**
 * Follows the app's activities for the listeners shared by all instances: the last stopped
 * activity sends the app to the background. Each instance's controller follows them for its own
 * instance.
 */
internal object LifecycleManager : Application.ActivityLifecycleCallbacks {

    private const val tag = "Core_LifecycleManager"

    private val backgroundListeners = Collections.synchronizedSet(mutableSetOf<AppBackgroundListenerInternal>())

    /**
     * Changed by the activity callbacks on the main thread without a lock, and reset under the
     * lock by registration and deInitialiseObservers.
     */
    private var startedActivities = 0

    private var registeredApplication: Application? = null

    @Volatile
    var isAppForeground = false
        private set

    fun registerForObservers(application: Application) {
        synchronized(this) {
            // Registering the same Application again is ignored, so callbacks are never doubled.
            if (registeredApplication === application) return
            registeredApplication?.unregisterActivityLifecycleCallbacks(this)
            application.registerActivityLifecycleCallbacks(this)
            registeredApplication = application
            // Activities started before registration were never counted, so the count starts again
            // from zero.
            startedActivities = 0
        }
    }

    fun deInitialiseObservers(application: Application) {
        synchronized(this) {
            // Unregisters only when at most one instance is left, so any remaining instances keep
            // getting background callbacks.
            if (SdkInstanceManager.getAllInstances().size > 1) return
            application.unregisterActivityLifecycleCallbacks(this)
            registeredApplication = null
            startedActivities = 0
            isAppForeground = false
        }
    }

    fun addBackgroundListener(listener: AppBackgroundListenerInternal) {
        backgroundListeners.add(listener)
    }

    fun removeBackgroundListener(listener: AppBackgroundListenerInternal) {
        backgroundListeners.remove(listener)
    }

    override fun onActivityStarted(activity: Activity) {
        // The check sees the count before the increment, so only a start from zero sets the
        // foreground flag.
        if (startedActivities++ == 0) isAppForeground = true
    }

    override fun onActivityStopped(activity: Activity) {
        // The positive check stops a stop without a counted start, such as one for an activity
        // started before registration, from pushing the count below zero.
        if (startedActivities > 0 && --startedActivities == 0) onAppBackground(activity.applicationContext)
    }

    private fun onAppBackground(context: Context) {
        isAppForeground = false
        Logger.print { "$tag onAppBackground() : " }
        val listeners = synchronized(backgroundListeners) { backgroundListeners.toList() }
        for (listener in listeners) {
            try {
                listener.onAppBackground(context)
            } catch (t: Throwable) {
                Logger.print(LogLevel.ERROR, t) { "$tag onAppBackground() : " }
            }
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}
}
