/*
 * Posts each block to a Handler on the main Looper, so handle() returns before the block runs on
 * the main thread.
 */
package com.moengage.core.internal.system

import android.os.Handler
import android.os.Looper
import com.moengage.core.LogLevel
import com.moengage.core.internal.logger.Logger

internal class AndroidMainThreadHandler : MainThreadHandler {

    private val tag = "Core_AndroidMainThreadHandler"

    private val handler = Handler(Looper.getMainLooper())

    override fun handle(block: () -> Unit) {
        handler.post {
            // Throwables from the block are logged, not rethrown onto the main looper.
            try {
                Logger.print { "$tag handle() : executing: ${block::class.java}" }
                block()
            } catch (t: Throwable) {
                Logger.print(LogLevel.ERROR, t) { "$tag handle() : " }
            }
        }
    }
}
