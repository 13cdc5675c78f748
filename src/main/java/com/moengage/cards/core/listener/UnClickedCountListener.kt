package com.moengage.cards.core.listener

import com.moengage.cards.core.model.UnClickedCountData

/**
 * Receives the un-clicked card count on the main thread.
 */
fun interface UnClickedCountListener {
    /**
     * Runs on the main thread, so keep the work short.
     */
    fun onCountAvailable(data: UnClickedCountData)
}
