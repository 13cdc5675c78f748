/*
 * Removes this SDK instance's trigger evaluator, keyed by its instance id, when the tracking state
 * becomes SDK_DE_INITIALISED, and ignores every other state. The event's shouldHandleAsync flag
 * decides whether removal runs on the task handler or on the calling thread.
 */
package com.moengage.trigger.evaluator.internal

import android.content.Context
import com.moengage.core.LogLevel
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.notifier.state.SdkTrackingState
import com.moengage.core.internal.notifier.state.SdkTrackingStateData
import com.moengage.core.internal.notifier.state.SdkTrackingStateObserver

internal class TriggerEvaluatorStateObserver constructor(
    context: Context,
    private val sdkInstance: SdkInstance
) : SdkTrackingStateObserver {

    private val tag = "TriggerEvaluator_2.3.1_TriggerEvaluatorStateObserver"

    override fun onStateChange(data: SdkTrackingStateData) {
        // Any failure is logged as an error and swallowed, so a bad state event never propagates to
        // the notifier that called this observer.
        try {
            sdkInstance.logger.log { "$tag onStateChange() : " }
            when (data.state) {
                SdkTrackingState.SDK_DE_INITIALISED -> {
                    // In the async case deInitialise is queued and the method returns at once, so
                    // the removal is not also run on this thread.
                    if (data.shouldHandleAsync) {
                        sdkInstance.taskHandler.submitRunnable(Runnable {
                            deInitialise()
                        })
                        return
                    }
                    deInitialise()
                }
                else -> {}
            }
        } catch (throwable: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, throwable) { "$tag onStateChange(): " }
        }
    }

    private fun deInitialise() {
        // This has its own try block because, when queued, it runs outside the try block in
        // onStateChange.
        try {
            sdkInstance.logger.log { "$tag deInitialise(): " }
            TriggerEvaluatorInstanceProvider.removeInstance(sdkInstance.instanceMeta.instanceId)
        } catch (ex: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, ex) { "$tag deInitialise() : " }
        }
    }
}
