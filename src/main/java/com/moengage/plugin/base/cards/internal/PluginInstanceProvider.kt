package com.moengage.plugin.base.cards.internal

/**
 * The cards plugin's objects per app id.
 */
object PluginInstanceProvider {

    /** The cards event handler of each app id. */
    internal val callbackCache = mutableMapOf<String, CardsEventHandler>()

    /**
     * Locks the map, so two threads asking for a new app id get the same handler, not two.
     */
    fun getCardsEventHandlerForInstance(appId: String): CardsEventHandler =
        synchronized(callbackCache) { callbackCache.getOrPut(appId) { CardsEventHandler(appId) } }
}
