/*
 * Creates one system resources object for the process. MainThread.post hands blocks to that
 * object's main-thread handler.
 */
package com.moengage.core.internal.global

import com.moengage.core.internal.system.AndroidSystemResources
import com.moengage.core.internal.system.SystemResources

/**
 * Resources shared by every SDK instance.
 */
object GlobalResources {

    private val systemResources: SystemResources = AndroidSystemResources()

    val mainThread: MainThread = MainThread()

    class MainThread internal constructor() {
        fun post(block: () -> Unit) = systemResources.mainThreadHandler.handle(block)
    }
}
