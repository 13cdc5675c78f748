/*
 * Tears down FCM state for one SDK instance when the SDK reports it was de-initialised, and
 * ignores every other tracking state. onStateChange runs deInitialise on the calling thread when
 * data.shouldHandleAsync is false, and otherwise submits it to the instance's task handler.
 * deInitialise removes the instance from FcmInstanceProvider and, when the state data flags a
 * global de-initialisation, first cancels token registration retries. Both methods log and swallow
 * any Throwable.
 */
package com.moengage.firebase.internal.observer

import com.moengage.core.LogLevel
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.notifier.state.SdkTrackingState
import com.moengage.core.internal.notifier.state.SdkTrackingStateData
import com.moengage.core.internal.notifier.state.SdkTrackingStateObserver
import com.moengage.firebase.internal.FcmInstanceProvider
import com.moengage.firebase.internal.TokenRegistrationHandler

internal class FcmStateObserver(private val sdkInstance: SdkInstance) : SdkTrackingStateObserver {

    private val tag = "FCM_8.2.0_FcmStateObserver"
    override fun onStateChange(data: SdkTrackingStateData) {
        try {
            sdkInstance.logger.log { "$tag onStateChange(): data: $data" }
            when (data.state) {
                SdkTrackingState.SDK_DE_INITIALISED -> {
                    // Run inline when the caller does not want async handling.
                    if (!data.shouldHandleAsync) {
                        deInitialise(data)
                        // Returning here stops the async branch below from running deInitialise a
                        // second time.
                        return
                    }
                    sdkInstance.taskHandler.submitRunnable(
                        Runnable {
                            deInitialise(data)
                        }
                    )
                }

                else -> {}
            }
        } catch (exception: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, exception) { "$tag onStateChange(): " }
        }
    }

    private fun deInitialise(data: SdkTrackingStateData) {
        try {
            sdkInstance.logger.log { "$tag deInitialise(): " }
            if (data.data.getBoolean("shouldDeInitialiseGlobalInstance") == true) {
                // TokenRegistrationHandler is called without an instance, so its retries are
                // cancelled only on global de-initialisation.
                TokenRegistrationHandler.cancelTokenRegistrationRetry()
            }
            // This runs whatever the flag says, and drops only this instance's entry by its
            // instanceId.
            FcmInstanceProvider.removeInstance(sdkInstance.instanceMeta.instanceId)
        } catch (exception: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, exception) { "$tag deInitialise(): " }
        }
    }
}
