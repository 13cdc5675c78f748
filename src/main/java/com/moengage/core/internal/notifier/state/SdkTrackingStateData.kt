package com.moengage.core.internal.notifier.state

import com.moengage.core.internal.collection.Data
import com.moengage.core.internal.notifier.BaseData

/**
 * Data to the tracking state observer.
 * @property state State of the SDK, data tracking.
 * @property data Data needs to be sent to the observer.
 */
internal class SdkTrackingStateData(
    val state: SdkTrackingState,
    shouldHandleAsync: Boolean,
    data: Data,
) : BaseData(shouldHandleAsync, data)
