/*
 * Makes daemon thread factories that name threads after an instance id and a count. The second
 * form puts a module name before the instance's id.
 */
package com.moengage.core.internal.executor

import com.moengage.core.internal.model.SdkInstance
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

internal fun getThreadFactoryForInstance(instanceId: String): ThreadFactory {
    // Each factory counts on its own, so a factory for abc names SdkWorker-abc-1, then
    // SdkWorker-abc-2.
    val count = AtomicInteger(0)
    return ThreadFactory { runnable ->
        Thread(runnable, "SdkWorker-$instanceId-${count.incrementAndGet()}").apply { isDaemon = true }
    }
}

/** Threads for a module's own executor, named after [name] and the instance. */
internal fun getThreadFactoryForInstance(name: String, sdkInstance: SdkInstance): ThreadFactory =
    getThreadFactoryForInstance("$name-${sdkInstance.instanceMeta.instanceId}")
