package com.moengage.plugin.base.cards.internal

import com.moengage.cards.core.listener.SyncCompleteListener
import com.moengage.cards.core.model.SyncCompleteData
import com.moengage.plugin.base.cards.internal.model.events.CardEventType

/**
 * Hands the result of a sync that the hybrid framework started to the app id's event handler.
 */
internal class CardSyncListener(
    private val appId: String,
    private val eventType: CardEventType
) : SyncCompleteListener {

    /**
     * The handler is created on first use if needed, so a result that arrives before the framework
     * initialises is queued, not lost.
     */
    override fun onSyncComplete(data: SyncCompleteData) {
        PluginInstanceProvider.getCardsEventHandlerForInstance(appId).onEvent(eventType, syncCompleteDataToJson(data))
    }
}
