/*
 * Contract for scheduling a block; AndroidMainThreadHandler runs it on the main thread.
 */
package com.moengage.core.internal.system

interface MainThreadHandler {
    fun handle(block: () -> Unit)
}
