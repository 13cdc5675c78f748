package com.moengage.core.internal.notifier.appstate

import com.moengage.core.LogLevel
import com.moengage.core.internal.collection.emptyDataMap
import com.moengage.core.internal.model.SdkInstance
import java.util.Collections

/**
 * Notifier for the app state.
 * This class responsible to track the app state changes and
 * notify all the observer.
 *
 */
internal class AppStateNotifier(private val sdkInstance: SdkInstance) {

    private val tag = "Core_StateNotifier"

    /**
     * mutableSetOf keeps insertion order, so observers are notified in the order they were added.
     * Adding an equal observer twice does nothing.
     */
    private val mutableObservers = Collections.synchronizedSet(mutableSetOf<AppStateObserver>())

    /**
     * This exposes the live synchronized set, not a copy. Anyone iterating it must synchronize on
     * it, as notifyObservers does.
     */
    val observers: Set<AppStateObserver> get() = mutableObservers

    /**
     * Responsible for adding a new [AppStateObserver] that observes the app state changes.
     */
    fun addObserver(observer: AppStateObserver) {
        try {
            mutableObservers.add(observer)
        } catch (e: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, e) {
                "$tag addObserver() : "
            }
        }
    }

    /**
     * Responsible for removing the [AppStateObserver] from the observers list.
     */
    fun removeObserver(observer: AppStateObserver) {
        try {
            mutableObservers.remove(observer)
        } catch (e: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, e) {
                "$tag removeObserver() : "
            }
        }
    }

    /**
     * Responsible for notifying all attached observers when app is in the Foreground.
     */
    fun onAppForeground() {
        notifyObservers(AppStateData(state = AppState.ON_FOREGROUND, data = emptyDataMap()))
    }

    /**
     * Responsible for notifying all attached observers when app is in Background.
     */
    fun onAppBackground() {
        notifyObservers(AppStateData(state = AppState.ON_BACKGROUND, data = emptyDataMap()))
    }

    /**
     * Responsible for notifying all the observers with data [AppStateData].
     */
    private fun notifyObservers(data: AppStateData) {
        sdkInstance.logger.log {
            "$tag notifyObservers() : Notifying observers - $data"
        }
        try {
            // Iterating a synchronized set needs the set's own lock. If an observer adds or
            // removes an observer from its callback, the next step throws
            // ConcurrentModificationException, which is caught below, and the remaining observers
            // are skipped.
            synchronized(mutableObservers) {
                for (observer in mutableObservers) {
                    // Each observer gets its own catch, so one throwing observer does not stop the
                    // rest.
                    try {
                        observer.onStateChange(data)
                    } catch (e: Throwable) {
                        sdkInstance.logger.log(LogLevel.ERROR, e) {
                            "$tag () : "
                        }
                    }
                }
            }
        } catch (e: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, e) {
                "$tag notifyObservers() : "
            }
        }
    }

    /**
     * Clear all the observers.
     */
    fun clearObservers() {
        mutableObservers.clear()
    }
}
