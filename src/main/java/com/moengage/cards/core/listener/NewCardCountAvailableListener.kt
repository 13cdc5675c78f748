package com.moengage.cards.core.listener

import com.moengage.cards.core.model.NewCardCountData

/**
 * Receives the new card count on the main thread.
 */
fun interface NewCardCountAvailableListener {
    /**
     * Runs on the main thread, so long work here delays the UI.
     */
    fun onCountAvailable(data: NewCardCountData)
}
