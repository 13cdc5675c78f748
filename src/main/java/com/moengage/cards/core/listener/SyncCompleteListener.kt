package com.moengage.cards.core.listener

import com.moengage.cards.core.model.SyncCompleteData

/**
 * Told on the main thread when a card sync it asked for has finished.
 */
internal fun interface SyncCompleteListener {
    /**
     * When hasUpdates is false, the sync added, updated and deleted nothing.
     */
    fun onSyncComplete(data: SyncCompleteData)
}
