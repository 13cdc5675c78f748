package com.moengage.core.internal.cards

import android.content.Context
import com.moengage.core.LogLevel
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.SdkInstance

/**
 * Hands core's events to the cards module when the app has it.
 */
internal object CardManager {

    private const val tag = "Core_CardManager"

    private val handler: CardHandler? by lazy {
        try {
            Class.forName("com.moengage.cards.core.internal.CardHandlerImpl").getDeclaredConstructor().newInstance() as CardHandler
        } catch (t: Throwable) {
            Logger.print(LogLevel.INFO) { "$tag : Cards module not found." }
            null
        }
    }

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
