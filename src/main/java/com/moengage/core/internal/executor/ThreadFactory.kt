package com.moengage.core.internal.executor

import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

internal fun getThreadFactoryForInstance(instanceId: String): ThreadFactory {
    val count = AtomicInteger(0)
    return ThreadFactory { runnable ->
        Thread(runnable, "SdkWorker-$instanceId-${count.incrementAndGet()}").apply { isDaemon = true }
    }
}
