package com.moengage.core.internal.cards

import android.content.Context
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.utils.loadModuleHandler

/**
 * Hands core's events to the cards module when the app has it.
 */
internal object CardManager {

    /**
     * Resolved lazily on first call; while it is null, onUserIdentified does nothing.
     */
    private val handler: CardHandler? by lazy { loadModuleHandler<CardHandler>("com.moengage.cards.core.internal.CardHandlerImpl") }

    fun onUserIdentified(context: Context, sdkInstance: SdkInstance) {
        handler?.onUserIdentified(context, sdkInstance)
    }
}

/**
 * Implemented by the cards module.
 */
interface CardHandler {
    fun onUserIdentified(context: Context, sdkInstance: SdkInstance)
}
