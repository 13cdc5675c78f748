package com.moengage.plugin.base.cards.internal

import com.moengage.plugin.base.cards.internal.model.events.CardEventType
import org.json.JSONObject

/**
 * Set by the hybrid framework's bridge to receive card events as JSON strings.
 */
fun interface CardEventCallback {
    fun onEvent(eventType: CardEventType, payload: String)
}

/**
 * Hands one app id's card events to the hybrid framework. Events wait until the framework has
 * initialised the plugin for the app id (and after it detached, until it initialises again).
 */
class CardsEventHandler internal constructor(private val appId: String) {

    private val tag = "MoECardsPlugin4.2.0_CardsEventHandler"

    /**
     * Also false after onFrameworkDetached; events that arrive then are queued.
     */
    private var isInitialised = false

    private val pendingEvents = mutableListOf<Pair<CardEventType, JSONObject>>()

    /**
     * Setting the callback does not flush pending events; they are replayed only by the next
     * onInstanceInitialised.
     */
    @Volatile
    var callback: CardEventCallback? = null

    @Synchronized
    fun onInstanceInitialised() {
        logger.log { "$tag onInstanceInitialised() : $appId, pending events: ${pendingEvents.size}" }
        isInitialised = true
        // The queue is copied and cleared before the replay because onEvent re-queues while the
        // callback is null. Adding to the list while iterating it would throw. The replay keeps
        // arrival order.
        val events = pendingEvents.toList()
        pendingEvents.clear()
        events.forEach { (eventType, payload) -> onEvent(eventType, payload) }
    }

    @Synchronized
    fun onFrameworkDetached(appId: String) {
        logger.log { "$tag onFrameworkDetached() : $appId" }
        isInitialised = false
    }

    @Synchronized
    internal fun onEvent(eventType: CardEventType, payload: JSONObject) {
        // Read once, so the check and the call see the same callback even if another thread sets
        // it meanwhile.
        val callback = callback
        if (!isInitialised || callback == null) {
            pendingEvents.add(eventType to payload)
            return
        }
        callback.onEvent(eventType, payload.toString())
    }
}
