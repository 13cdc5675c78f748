package com.moengage.core.internal.notifier.state

/**
 * Observer for the SDK to observe the SDK status changes.
 */
internal interface SdkTrackingStateObserver {
    /**
     * This method is called when any change happened to the SDK.
     * changes associated with current state will be provided as data.
     */
    fun onStateChange(data: SdkTrackingStateData)
}
