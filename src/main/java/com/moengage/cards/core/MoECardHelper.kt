/*
 * Public and internal cards entry points that turn an app id into its initialised SDK instance and
 * pass the call on. Most calls go to one shared CardHelperInternal. The all-category check reads
 * the instance's card repository, and fetchCards goes to the instance's card controller. Each
 * entry point looks up the instance first. When there is none, an error is logged and the call
 * returns a fixed fallback: nothing for actions, an empty list or false, an empty CardData or
 * CardInfo carrying the app id, or null for counts. fetchCards instead posts null to its listener
 * on the main thread.
 */
package com.moengage.cards.core

import android.content.Context
import com.moengage.cards.core.internal.CardHelperInternal
import com.moengage.cards.core.internal.CardInstanceProvider
import com.moengage.cards.core.internal.TAG
import com.moengage.cards.core.listener.CardAvailableListener
import com.moengage.cards.core.listener.SyncCompleteListener
import com.moengage.cards.core.model.Card
import com.moengage.cards.core.model.CardData
import com.moengage.cards.core.model.CardInfo
import com.moengage.cards.core.model.NewCardCountData
import com.moengage.cards.core.model.UnClickedCountData
import com.moengage.core.LogLevel
import com.moengage.core.internal.SdkInstanceManager
import com.moengage.core.internal.global.GlobalResources
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.model.AccountMeta

/**
 * Cards entry points for the SDK instance of an app id. When no instance is initialised for the app
 * id, nothing is done and the getters give an empty result (counts give null).
 */
object MoECardHelper {

    private const val tag = "${TAG}MoECardHelper"

    /**
     * One helper object serves every app id; the instance passed with each call decides whose
     * cards it works on.
     */
    private val cardHelper = CardHelperInternal()

    /**
     * Logs through the static Logger, because when the lookup fails there is no instance logger to
     * use.
     */
    private fun instanceFor(appId: String): SdkInstance? =
        SdkInstanceManager.getInstanceForAppId(appId).also {
            if (it == null) Logger.print(LogLevel.ERROR) { "$tag instanceFor() : No instance for app id $appId" }
        }

    internal fun refreshCards(context: Context, appId: String, listener: SyncCompleteListener) {
        val sdkInstance = instanceFor(appId) ?: return
        cardHelper.refreshCards(context, sdkInstance, listener)
    }

    internal fun onCardSectionLoaded(context: Context, appId: String, listener: SyncCompleteListener) {
        val sdkInstance = instanceFor(appId) ?: return
        cardHelper.onCardSectionLoaded(context, sdkInstance, listener)
    }

    fun onCardSectionUnloaded(context: Context, appId: String) {
        val sdkInstance = instanceFor(appId) ?: return
        cardHelper.onCardSectionUnloaded(sdkInstance)
    }

    fun getCardCategories(context: Context, appId: String): List<String> {
        val sdkInstance = instanceFor(appId) ?: return emptyList()
        return cardHelper.getCardCategories(context, sdkInstance)
    }

    internal fun getCardsForCategory(context: Context, category: String, appId: String): CardData {
        // The fallback keeps the caller's app id in its AccountMeta, so the empty result still
        // names the account it was asked for.
        val sdkInstance = instanceFor(appId) ?: return CardData(AccountMeta(appId), emptyList(), emptyMap())
        return cardHelper.getCardForCategory(context, sdkInstance, category)
    }

    internal fun getCardsInfo(context: Context, appId: String): CardInfo {
        val sdkInstance = instanceFor(appId)
            ?: return CardInfo(AccountMeta(appId), emptyList(), false, emptyList(), emptyMap())
        return cardHelper.getCardInfo(context, sdkInstance)
    }

    internal fun deleteCards(context: Context, cards: List<Card>, appId: String) {
        val sdkInstance = instanceFor(appId) ?: return
        cardHelper.deleteCard(context, sdkInstance, cards)
    }

    fun isAllCategoryEnabled(context: Context, appId: String): Boolean {
        // Reads the show-all tab flag straight from the instance's card repository instead of
        // going through the shared helper.
        val sdkInstance = instanceFor(appId) ?: return false
        return CardInstanceProvider.getRepositoryForInstance(context, sdkInstance).isShowAllTabEnabled()
    }

    internal fun cardClicked(context: Context, card: Card, widgetId: Int, appId: String) {
        val sdkInstance = instanceFor(appId) ?: return
        cardHelper.trackCardClicked(context, sdkInstance, card, widgetId)
    }

    fun cardDelivered(context: Context, appId: String) {
        val sdkInstance = instanceFor(appId) ?: return
        cardHelper.trackCardDelivered(context, sdkInstance)
    }

    fun getNewCardCount(context: Context, appId: String): NewCardCountData? {
        val sdkInstance = instanceFor(appId) ?: return null
        return cardHelper.getNewCardCount(context, sdkInstance)
    }

    fun getUnClickedCardCount(context: Context, appId: String): UnClickedCountData? {
        val sdkInstance = instanceFor(appId) ?: return null
        return cardHelper.getUnClickedCardCount(context, sdkInstance)
    }

    internal fun cardShown(context: Context, card: Card, appId: String) {
        val sdkInstance = instanceFor(appId) ?: return
        cardHelper.cardShown(context, sdkInstance, card)
    }

    /**
     * Syncs, then hands the cards to [listener] on the main thread; null for an unknown app id.
     */
    internal fun fetchCards(context: Context, appId: String, listener: CardAvailableListener) {
        // Unlike the other entry points, a missing instance still answers the listener: null is
        // posted on the main thread, the thread on which cards are otherwise delivered.
        val sdkInstance = instanceFor(appId)
        if (sdkInstance == null) {
            GlobalResources.mainThread.post { listener.onCardAvailable(null) }
            return
        }
        // The controller does the sync and calls the listener; nothing else happens here after the
        // hand-off.
        CardInstanceProvider.getControllerForInstance(sdkInstance).fetchCards(context, listener)
    }
}
