package com.moengage.core.internal.notifier.state

import com.moengage.core.LogLevel
import com.moengage.core.internal.collection.buildDataMap
import com.moengage.core.internal.collection.emptyDataMap
import com.moengage.core.internal.model.SdkInstance
import java.util.Collections

/**
 * Notifier for the SDK state.
 * This class responsible to track the SDK state changes and
 * it notifies all the observers.
 *
 */
internal class SdkTrackingStateNotifier(private val sdkInstance: SdkInstance) {

    private val tag = "Core_SdkTrackingStateNotifier"

    /**
     * Unlike AppStateNotifier, no getter exposes this set. Observers are reachable only through
     * add, remove and notify.
     */
    private val mutableObservers =
        Collections.synchronizedSet(mutableSetOf<SdkTrackingStateObserver>())

    /**
     * Responsible for adding observer that observes the SDK state changes.
     */
    fun addObserver(observer: SdkTrackingStateObserver) {
        try {
            mutableObservers.add(observer)
        } catch (e: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, e) {
                "$tag addObserver() : "
            }
        }
    }

    /**
     * Responsible for removing the [SdkTrackingStateObserver] from the observers list.
     */
    fun removeObserver(observer: SdkTrackingStateObserver) {
        try {
            mutableObservers.remove(observer)
        } catch (e: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, e) {
                "$tag removeObserver() : "
            }
        }
    }

    /**
     * Responsible for notifying all the observers with data [SdkTrackingStateData].
     */
    private fun notifyObservers(data: SdkTrackingStateData) {
        sdkInstance.logger.log {
            "$tag notifyObservers() : Notifying observers - $data"
        }
        try {
            // The lock is held for the whole loop because iterating a synchronized set needs it.
            // Observers run while it is held, so a slow observer blocks add and remove on other
            // threads.
            synchronized(mutableObservers) {
                for (observer in mutableObservers) {
                    // Each observer gets its own catch, so one throwing observer does not stop the
                    // others.
                    try {
                        observer.onStateChange(data)
                    } catch (e: Throwable) {
                        sdkInstance.logger.log(LogLevel.ERROR, e) {
                            "$tag notifyObservers() : "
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
     * Responsible for notifying all attached observers when SDK disabled.
     */
    fun onSdkDisable() {
        // Every state from this notifier is sent with shouldHandleAsync false.
        notifyObservers(SdkTrackingStateData(SdkTrackingState.SDK_DISABLED, false, emptyDataMap()))
    }

    /**
     * Responsible for notifying all attached observers when SDK enabled.
     */
    fun onSdkEnable() {
        notifyObservers(SdkTrackingStateData(SdkTrackingState.SDK_ENABLED, false, emptyDataMap()))
    }

    /***
     * Responsible for notifying all attached observers when data tracking enabled.
     */
    fun onDataTrackingOptIn() {
        notifyObservers(
            SdkTrackingStateData(
                state = SdkTrackingState.DATA_TRACKING_OPTED_IN,
                shouldHandleAsync = false,
                data = emptyDataMap(),
            ),
        )
    }

    /**
     * Responsible for notifying all attached observers when data tracking disabled.
     */
    fun onDataTrackingOptOut() {
        notifyObservers(
            SdkTrackingStateData(
                state = SdkTrackingState.DATA_TRACKING_OPTED_OUT,
                shouldHandleAsync = false,
                data = emptyDataMap(),
            ),
        )
    }

    fun onSdkInitialised() {
        notifyObservers(
            SdkTrackingStateData(
                state = SdkTrackingState.SDK_INITIALISED,
                shouldHandleAsync = false,
                data = buildDataMap {
                    // Observers read the instanceId under the key workspaceId, so renaming the key
                    // breaks them.
                    put("workspaceId", sdkInstance.instanceMeta.instanceId)
                },
            ),
        )
    }

    fun onSdkDeInitialised(shouldDeInitialiseGlobalInstance: Boolean) {
        notifyObservers(
            SdkTrackingStateData(
                state = SdkTrackingState.SDK_DE_INITIALISED,
                shouldHandleAsync = false,
                data = buildDataMap {
                    // Observers read these key names, and the flag is passed through unchanged.
                    put(
                        "shouldDeInitialiseGlobalInstance",
                        shouldDeInitialiseGlobalInstance,
                    )
                    put("workspaceId", sdkInstance.instanceMeta.instanceId)
                },
            ),
        )
    }
}
