package com.moengage.cards.core.internal

import android.content.Context
import com.moengage.cards.core.model.enums.SyncType
import com.moengage.core.internal.cards.CardHandler
import com.moengage.core.internal.model.SdkInstance

/**
 * Loaded by name by core's CardManager: hands an identified user on to the card controller, which
 * syncs the cards of that user at once.
 */
internal class CardHandlerImpl : CardHandler {

    /**
     * Syncs at once instead of on a schedule. The result goes to the cache's listener, which may
     * be null.
     */
    override fun onUserIdentified(context: Context, sdkInstance: SdkInstance) {
        sdkInstance.logger.log { "${TAG}CardHandlerImpl onUserIdentified() : " }
        CardInstanceProvider.getControllerForInstance(sdkInstance).syncCards(
            context,
            SyncType.IMMEDIATE,
            CardInstanceProvider.getCacheForInstance(sdkInstance).syncCompleteListener
        )
    }
}
