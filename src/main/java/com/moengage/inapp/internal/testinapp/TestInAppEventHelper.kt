/*
 * Forwards one test in-app tracking record to the repository of the given SDK instance. It does
 * nothing when no application context is cached or no test session metadata is stored.
 */
package com.moengage.inapp.internal.testinapp

import com.moengage.core.LogLevel
import com.moengage.core.internal.global.GlobalCache
import com.moengage.core.internal.model.SdkInstance
import com.moengage.inapp.internal.InAppInstanceProvider
import com.moengage.inapp.internal.model.testinapp.TestInAppEventTrackingData

/**
 * Reports the events of a running test in-app session to the backend; without a session nothing
 * is sent.
 */
internal object TestInAppEventHelper {

    private const val tag = "InApp_9.9.1_TestInAppEventHelper"

    fun trackTestInAppEvent(sdkInstance: SdkInstance, trackingData: TestInAppEventTrackingData) {
        try {
            sdkInstance.logger.log { "$tag trackTestInAppEvent() : $trackingData" }
            val context = GlobalCache.applicationContext ?: return
            val repository = InAppInstanceProvider.getRepositoryForInstance(context, sdkInstance)
            // The stored metadata is handed to the sync together with the event. Any throwable on
            // this path is only logged and never rethrown.
            val testInAppMeta = repository.testInAppMetaData ?: return
            repository.syncTestInAppEvent(testInAppMeta, trackingData)
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag trackTestInAppEvent() : " }
        }
    }
}
