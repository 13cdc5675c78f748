/*
 * Handlers are held in one shared CachedInstanceProvider, and removeInstance drops the one stored
 * under an instance id. The constructor is private.
 */
package com.moengage.core.internal.debugger.crashtracker

import com.moengage.core.internal.cache.CachedInstanceProvider
import com.moengage.core.internal.model.SdkInstance

/**
 * Keeps the crash-tracking state of each instance.
 */
internal class CrashSyncHandler private constructor(private val sdkInstance: SdkInstance) {

    companion object {
        private val provider = CachedInstanceProvider<CrashSyncHandler>()

        fun removeInstance(instanceId: String) {
            provider.removeInstance(instanceId)
        }
    }
}
