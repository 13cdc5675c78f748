/*
 * Turns JSON requests from plugin callers into calls on MoECardHelper, and turns the results back
 * into JSON strings. Most operations come as a pair of overloads. The String overload rejects an
 * empty payload, logs it and parses it into a JSONObject, then hands off to the JSONObject
 * overload. That overload reads instance metadata with instanceMetaFromJson and uses its appId to
 * address the SDK instance. Query methods serialise results with the internal JSON converters,
 * echoing the metadata back. Every method catches Throwable, so callers never see an exception: a
 * failure shows up only as a log entry, a null return or a null listener callback.
 */
package com.moengage.plugin.base.cards

import android.content.Context
import com.moengage.cards.core.MoECardHelper
import com.moengage.cards.core.listener.CardAvailableListener
import com.moengage.core.LogLevel
import com.moengage.core.internal.global.GlobalResources
import com.moengage.core.internal.logger.Logger
import com.moengage.plugin.base.cards.internal.CardSyncListener
import com.moengage.plugin.base.cards.internal.logger
import com.moengage.plugin.base.cards.internal.PluginInstanceProvider
import com.moengage.plugin.base.cards.internal.model.events.CardEventType
import com.moengage.plugin.base.cards.internal.cardInfoToJson
import com.moengage.plugin.base.cards.internal.cardListFromJson
import com.moengage.plugin.base.cards.internal.cardModelFromJson
import com.moengage.plugin.base.cards.internal.cardsCategoriesToJson
import com.moengage.plugin.base.cards.internal.cardsForCategoryToJson
import com.moengage.plugin.base.cards.internal.dataPayloadFromJson
import com.moengage.plugin.base.cards.internal.isAllCategoryEnabledToJson
import com.moengage.plugin.base.cards.internal.newCardCountToJson
import com.moengage.plugin.base.cards.internal.unClickedCardsCountToJson
import com.moengage.plugin.base.internal.instanceMetaFromJson
import org.json.JSONObject

/**
 * Holds no state besides the log tag. SDK state lives behind MoECardHelper and
 * PluginInstanceProvider, and every call carries its own app id, so one instance can serve
 * requests for different apps.
 */
class CardsPluginHelper {

    /**
     * Private prefix placed in front of every log message this class writes.
     */
    private val tag = "MoECardsPlugin4.2.0_CardsPluginHelper"
    /**
     * A blank payload is logged and ignored. Otherwise the string is parsed and passed on, and
     * malformed JSON throws in the JSONObject constructor and ends up only in the log.
     */
    fun initialise(initialisePayload: String) {
        try {

            if (initialisePayload.isBlank()) {
                logger.log(LogLevel.ERROR, message = { "$tag initialise() : Payload empty." })
                return
            }
            logger.log(message = { "$tag initialise() : Initialize Cards initialisePayload : $initialisePayload" })
            initialise(JSONObject(initialisePayload))
        } catch (e: Throwable) {
            Logger.print(LogLevel.ERROR, e) { "$tag initialise() : " }
        }
    }

    /**
     * Resolves the app id from the instance metadata and tells that app's cards event handler,
     * looked up by app id in PluginInstanceProvider, that the instance was initialised.
     */
    fun initialise(initialiseJson: JSONObject) {
        try {
            logger.log(message = { "$tag initialise() : Initialize Cards initialiseJson : $initialiseJson" })
            val instanceMeta = instanceMetaFromJson(initialiseJson)
            PluginInstanceProvider.getCardsEventHandlerForInstance(instanceMeta.appId)
                .onInstanceInitialised()
        } catch (e: Throwable) {
            logger.log(LogLevel.ERROR, e, message = { "$tag initialise() : " })
        }
    }

    fun refreshCards(context: Context, refreshCardsPayload: String) {
        try {
            // This check uses isEmpty rather than isBlank. A whitespace-only payload therefore
            // passes it and then throws in the JSONObject constructor, ending in the catch block
            // with the same log-only outcome.
            if (refreshCardsPayload.isEmpty()) {
                logger.log(LogLevel.ERROR, message = { "$tag refreshCards() : Payload empty." })
                return
            }
            logger.log(message = { "$tag refreshCards() : Refresh Cards refreshCardsPayload : $refreshCardsPayload" })
            refreshCards(context, JSONObject(refreshCardsPayload))
        } catch (e: Throwable) {
            logger.log(LogLevel.ERROR, e, message = { "$tag refreshCards() : " })
        }
    }

    /**
     * Starts a sync for the resolved app. Completion goes to a CardSyncListener built with the
     * same app id and tagged PULL_TO_REFRESH_SYNC. The tag is the only difference from the sync
     * that onCardSectionLoaded starts.
     */
    fun refreshCards(context: Context, refreshCardsJson: JSONObject) {
        try {
            logger.log(message = { "$tag refreshCards() : Refresh Cards refreshCardsJson : $refreshCardsJson" })
            val instanceMeta = instanceMetaFromJson(refreshCardsJson)
            MoECardHelper.refreshCards(
                context, instanceMeta.appId,
                CardSyncListener(instanceMeta.appId, CardEventType.PULL_TO_REFRESH_SYNC)
            )
        } catch (e: Throwable) {
            logger.log(LogLevel.ERROR, e, message = { "$tag refreshCards() : " })
        }
    }

    fun onCardSectionLoaded(context: Context, onCardsLoadedPayload: String) {
        try {
            // As in refreshCards, this uses isEmpty, so whitespace-only input fails later, at
            // parsing.
            if (onCardsLoadedPayload.isEmpty()) {
                logger.log(LogLevel.ERROR, message = { "$tag onCardSectionLoaded() : Payload empty." })
                return
            }
            logger.log(message = { "$tag onCardSectionLoaded() : On Inbox Open Payload onCardsLoadedPayload:$onCardsLoadedPayload" })
            onCardSectionLoaded(context, JSONObject(onCardsLoadedPayload))
        } catch (e: Throwable) {
            logger.log(LogLevel.ERROR, e, message = { "$tag onCardSectionLoaded() : " })
        }
    }

    /**
     * Same flow as the JSONObject overload of refreshCards, but the CardSyncListener is tagged
     * INBOX_OPEN_SYNC, so its result is attributed to the inbox opening rather than a manual
     * refresh.
     */
    fun onCardSectionLoaded(context: Context, onCardsLoadedJson: JSONObject) {
        try {
            logger.log(message = { "$tag onCardSectionLoaded() : On Inbox Open Payload onCardsLoadedJson:$onCardsLoadedJson" })
            val instanceMeta = instanceMetaFromJson(onCardsLoadedJson)
            MoECardHelper.onCardSectionLoaded(
                context,
                instanceMeta.appId,
                CardSyncListener(instanceMeta.appId, CardEventType.INBOX_OPEN_SYNC)
            )
        } catch (e: Throwable) {
            logger.log(LogLevel.ERROR, e, message = { "$tag onCardSectionLoaded() : " })
        }
    }

    /**
     * Uses isBlank, so unlike onCardSectionLoaded, whitespace-only input returns early instead of
     * failing at parsing.
     */
    fun onCardSectionUnLoaded(context: Context, onCardsUnLoadedPayload: String) {
        try {
            if (onCardsUnLoadedPayload.isBlank()) {
                logger.log(LogLevel.ERROR, message = { "$tag onCardSectionUnLoaded() : Payload empty." })
                return
            }
            logger.log(message = { "$tag onCardSectionUnLoaded() : On Inbox Close onCardsUnLoadedPayload:$onCardsUnLoadedPayload" })
            onCardSectionUnLoaded(context, JSONObject(onCardsUnLoadedPayload))
        } catch (e: Throwable) {
            Logger.print(LogLevel.ERROR, e) { "$tag onCardSectionUnLoaded() : " }
        }
    }

    /**
     * Private, so it can only be reached through the String overload. No listener is passed, so
     * nothing is reported back to the caller.
     */
    private fun onCardSectionUnLoaded(context: Context, onCardsUnLoadedJson: JSONObject) {
        try {
            logger.log(message = { "$tag onCardSectionUnLoaded() : On Inbox Close onCardsUnLoadedJson:$onCardsUnLoadedJson" })
            val instanceMeta = instanceMetaFromJson(onCardsUnLoadedJson)
            MoECardHelper.onCardSectionUnloaded(context, instanceMeta.appId)
        } catch (e: Throwable) {
            logger.log(LogLevel.ERROR, e, message = { "$tag onCardSectionUnLoaded() : " })
        }
    }

    /**
     * Returns null for a blank payload, unparsable JSON, or any failure inside the JSONObject
     * overload. A non-null result is always a serialised JSON object.
     */
    fun getCardsCategories(context: Context, categoriesPayload: String): String? {
        try {
            if (categoriesPayload.isBlank()) {
                logger.log(LogLevel.ERROR, message = { "$tag getCardsCategories() : Payload empty." })
                return null
            }
            logger.log(message = { "$tag getCardsCategories() : Get Cards Categories categoriesPayload:$categoriesPayload" })
            return getCardsCategories(context, JSONObject(categoriesPayload))
        } catch (e: Throwable) {
            Logger.print(LogLevel.ERROR, e) { "$tag getCardsCategories() : " }
            return null
        }
    }

    /**
     * The category list from MoECardHelper is wrapped together with the instance metadata, so the
     * caller can tell which instance the answer belongs to. Any exception falls through to the
     * final return null.
     */
    fun getCardsCategories(context: Context, categoriesJson: JSONObject): String? {
        try {
            logger.log(message = { "$tag getCardsCategories() : Get Cards Categories categoriesJson:$categoriesJson" })
            val instanceMeta = instanceMetaFromJson(categoriesJson)
            val categories =
                MoECardHelper.getCardCategories(context, instanceMeta.appId)
            return cardsCategoriesToJson(categories, instanceMeta).toString()
        } catch (e: Throwable) {
            logger.log(LogLevel.ERROR, e, message = { "$tag getCardsCategories() : " })
        }
        return null
    }

    fun getCardsForCategory(context: Context, cardsForCategoryPayload: String): String? {
        try {
            if (cardsForCategoryPayload.isBlank()) {
                logger.log(LogLevel.ERROR, message = { "$tag getCardsForCategory() : Payload empty." })
                return null
            }
            logger.log(message = { "$tag getCardsForCategory() : Get Cards for given Category cardsForCategoryPayload:$cardsForCategoryPayload" })
            return getCardsForCategory(context, JSONObject(cardsForCategoryPayload))
        } catch (e: Throwable) {
            Logger.print(LogLevel.ERROR, e) { "$tag getCardsForCategory() : " }
            return null
        }
    }

    /**
     * Needs a category in addition to the instance metadata. getString throws if the data payload
     * has no "category" value, which makes this method return null without calling the SDK.
     */
    fun getCardsForCategory(context: Context, cardsForCategoryJson: JSONObject): String? {
        try {
            logger.log(message = { "$tag getCardsForCategory() : Get Cards for given Category cardsForCategoryJson:$cardsForCategoryJson" })
            val instanceMeta = instanceMetaFromJson(cardsForCategoryJson)
            val category = dataPayloadFromJson(cardsForCategoryJson).getString("category")
            val cards = MoECardHelper.getCardsForCategory(context, category, instanceMeta.appId)
            // The requested category is serialised alongside the cards, so the response states
            // which category it holds.
            return cardsForCategoryToJson(instanceMeta, cards, category).toString()
        } catch (e: Throwable) {
            logger.log(LogLevel.ERROR, e, message = { "$tag getCardsForCategory() : " })
        }
        return null
    }

    /**
     * Same null contract as getCardsCategories: blank input, bad JSON or any downstream failure
     * all return null.
     */
    fun getCardsInfo(context: Context, cardsInfoPayload: String): String? {
        try {
            if (cardsInfoPayload.isBlank()) {
                logger.log(LogLevel.ERROR, message = { "$tag getCardsInfo() Payload empty." })
                return null
            }
            logger.log(message = { "$tag getCardsInfo() : Get Cards Info  cardsInfoPayload:$cardsInfoPayload" })
            return getCardsInfo(context, JSONObject(cardsInfoPayload))
        } catch (e: Throwable) {
            Logger.print(LogLevel.ERROR, e) { "$tag getCardsInfo() : " }
            return null
        }
    }

    /**
     * Returns the SDK's cards info serialised with the instance metadata, or null if reading the
     * metadata, the SDK call or the serialisation throws.
     */
    fun getCardsInfo(context: Context, cardsInfoJson: JSONObject): String? {
        try {
            logger.log(message = { "$tag getCardsInfo() : Get Cards Info  cardsInfoJson:$cardsInfoJson" })
            val instanceMeta = instanceMetaFromJson(cardsInfoJson)
            val cardsInfo =
                MoECardHelper.getCardsInfo(context, instanceMeta.appId)
            return cardInfoToJson(cardsInfo, instanceMeta).toString()
        } catch (e: Throwable) {
            logger.log(LogLevel.ERROR, e, message = { "$tag getCardsData() " })
            return null
        }
    }

    fun deleteCards(context: Context, deleteCardsPayload: String) {
        try {
            if (deleteCardsPayload.isBlank()) {
                logger.log(LogLevel.ERROR, message = { "$tag deleteCards() Payload empty." })
            }
            logger.log(message = { "$tag deleteCards() : Delete List of Cards  deleteCardsPayload:$deleteCardsPayload" })
            deleteCards(context, JSONObject(deleteCardsPayload))
        } catch (e: Throwable) {
            Logger.print(LogLevel.ERROR, e) { "$tag deleteCards() : " }
        }
    }

    /**
     * The data payload is converted into a card list before MoECardHelper.deleteCards is called.
     * If that conversion throws, the SDK is never called, so no card from the request is deleted.
     */
    fun deleteCards(context: Context, deleteCardsJson: JSONObject) {
        try {
            logger.log(message = { "$tag deleteCards() : Delete List of Cards  deleteCardsJson:$deleteCardsJson" })
            val instanceMeta = instanceMetaFromJson(deleteCardsJson)
            val dataPayload = dataPayloadFromJson(deleteCardsJson)
            MoECardHelper.deleteCards(
                context,
                cardListFromJson(dataPayload),
                instanceMeta.appId
            )
        } catch (e: Throwable) {
            Logger.print(LogLevel.ERROR, e) { "$tag deleteCards() : " }
        }
    }

    /**
     * A blank payload or unparsable JSON gives null rather than a false answer, so callers must
     * handle three outcomes: true, false and null.
     */
    fun isAllCategoryEnabled(context: Context, allCategoryPayload: String): String? {
        try {
            if (allCategoryPayload.isBlank()) {
                logger.log(LogLevel.ERROR, message = { "$tag isAllCategoryEnabled() Payload empty." })
                return null
            }
            logger.log(message = { "$tag isAllCategoryEnabled() : Is All Category Enabled for Cards  allCategoryPayload:$allCategoryPayload" })
            return isAllCategoryEnabled(context, JSONObject(allCategoryPayload))
        } catch (e: Throwable) {
            Logger.print(LogLevel.ERROR, e) { "$tag isAllCategoryEnabled() : " }
            return null
        }
    }

    /**
     * The boolean from the SDK is wrapped with the instance metadata into a JSON string. A failure
     * returns null, never a default of false.
     */
    fun isAllCategoryEnabled(context: Context, allCategoryJson: JSONObject): String? {
        try {
            logger.log(message = { "$tag isAllCategoryEnabled() : Is All Category Enabled for Cards  allCategoryJson:$allCategoryJson" })
            val instanceMeta = instanceMetaFromJson(allCategoryJson)
            val isAllEnabled =
                MoECardHelper.isAllCategoryEnabled(context, instanceMeta.appId)
            return isAllCategoryEnabledToJson(isAllEnabled, instanceMeta).toString()
        } catch (e: Throwable) {
            logger.log(LogLevel.ERROR, e, message = { "$tag isAllCategoryEnabled() " })
            return null
        }
    }

    fun cardClicked(context: Context, cardClickedPayload: String) {
        try {
            if (cardClickedPayload.isBlank()) {
                logger.log(LogLevel.ERROR, message = { "$tag cardClicked() Payload empty." })
            }
            logger.log(message = { "$tag cardClicked() : Notify Card Clicked  cardClickedPayload:$cardClickedPayload" })
            cardClicked(context, JSONObject(cardClickedPayload))
        } catch (e: Throwable) {
            Logger.print(LogLevel.ERROR, e) { "$tag cardClicked() : " }
        }
    }

    /**
     * Both "widgetId" and "card" must be in the data payload. getInt also accepts a numeric
     * string, so "3" reads as 3. A missing or non-numeric widgetId, or a missing card object,
     * throws before MoECardHelper.cardClicked is reached, so the click is not recorded.
     */
    fun cardClicked(context: Context, cardClickedJson: JSONObject) {
        try {
            logger.log(message = { "$tag cardClicked() : Notify Card Clicked  cardClickedJson:$cardClickedJson" })
            val instanceMeta = instanceMetaFromJson(cardClickedJson)
            val dataPayload = dataPayloadFromJson(cardClickedJson)
            val widgetId = dataPayload.getInt("widgetId")
            val cardJson = dataPayload.getJSONObject("card")
            // cardModelFromJson rebuilds the card model from the JSON the caller sent. The SDK
            // therefore acts on that reconstruction, not on a card object it kept itself.
            val card = cardModelFromJson(cardJson)
            MoECardHelper.cardClicked(
                context, card, widgetId,
                instanceMeta.appId
            )
        } catch (e: Throwable) {
            logger.log(LogLevel.ERROR, e, message = { "$tag cardClicked() " })
        }
    }

    fun cardDelivered(context: Context, cardDeliveredPayload: String) {
        try {
            if (cardDeliveredPayload.isBlank()) {
                logger.log(LogLevel.ERROR, message = { "$tag cardDelivered() Payload empty." })
            }
            logger.log(message = { "$tag cardDelivered() : Notify Card Delivered  cardDeliveredPayload:$cardDeliveredPayload" })
            cardDelivered(context, JSONObject(cardDeliveredPayload))
        } catch (e: Throwable) {
            Logger.print(LogLevel.ERROR, e) { "$tag cardDelivered() : " }
        }
    }

    /**
     * Only the instance metadata is read. Any other content in the payload is ignored, since the
     * SDK call takes just the app id.
     */
    fun cardDelivered(context: Context, cardDeliveredJson: JSONObject) {
        try {
            logger.log(message = { "$tag cardDelivered() : Notify Card Delivered  cardDeliveredJson:$cardDeliveredJson" })
            val instanceMeta = instanceMetaFromJson(cardDeliveredJson)
            MoECardHelper.cardDelivered(context, instanceMeta.appId)
        } catch (e: Throwable) {
            logger.log(LogLevel.ERROR, e, message = { "$tag cardDelivered() " })
        }
    }

    /**
     * The try block returns on every path, so the trailing return null is reached only after an
     * exception has been logged.
     */
    fun getNewCardsCount(context: Context, newCardsCountPayload: String): String? {
        try {
            if (newCardsCountPayload.isBlank()) {
                logger.log(LogLevel.ERROR, message = { "$tag getNewCardsCount() Payload empty." })
                return null
            }
            logger.log(message = { "$tag getNewCardsCount() : Fetch New cards Count newCardsCountPayload:$newCardsCountPayload" })
            return getNewCardsCount(context, JSONObject(newCardsCountPayload))
        } catch (e: Throwable) {
            Logger.print(LogLevel.ERROR, e) { "$tag getNewCardsCount() : " }
        }
        return null
    }

    /**
     * The SDK result is nullable. A null result, or a null count inside it, is reported as a count
     * of 0 rather than as a failure. Only an exception produces a null return.
     */
    fun getNewCardsCount(context: Context, newCardsCountJson: JSONObject): String? {
        try {
            logger.log(message = { "$tag getNewCardsCount() : Fetch New cards Count newCardsCountJson:$newCardsCountJson" })
            val instanceMeta = instanceMetaFromJson(newCardsCountJson)
            val count =
                MoECardHelper.getNewCardCount(context, instanceMeta.appId)
            // For example, if getNewCardCount returns null, count?.count is null, the elvis
            // operator supplies 0L, and the response carries 0 together with the instance
            // metadata.
            return newCardCountToJson(count?.count ?: 0L, instanceMeta).toString()
        } catch (e: Throwable) {
            logger.log(LogLevel.ERROR, e, message = { "$tag getNewCardsCount() " })
            return null
        }
    }

    /**
     * Mirrors getNewCardsCount: blank or unparsable input returns null, and an exception logged in
     * the catch also falls through to null.
     */
    fun getUnClickedCardsCount(context: Context, unClickedCountPayload: String): String? {
        try {
            if (unClickedCountPayload.isBlank()) {
                logger.log(LogLevel.ERROR, message = { "$tag getUnClickedCardsCount() : Payload empty." })
                return null
            }
            logger.log(message = { "$tag getUnClickedCardsCount() : Fetch UnClicked cards Count unClickedCountPayload:$unClickedCountPayload" })
            return getUnClickedCardsCount(context, JSONObject(unClickedCountPayload))
        } catch (e: Throwable) {
            Logger.print(LogLevel.ERROR, e) { "$tag getUnClickedCardsCount() : " }
        }
        return null
    }

    /**
     * A missing unclicked count becomes 0L through the same fallback as the new-cards count. The
     * JSON string is null only when an exception occurs.
     */
    fun getUnClickedCardsCount(
        context: Context,
        unClickedCountJson: JSONObject
    ): String? {
        try {
            logger.log(message = { "$tag getUnClickedCardsCount() : Fetch UnClicked cards Count unClickedCountJson:$unClickedCountJson" })
            val instanceMeta = instanceMetaFromJson(unClickedCountJson)
            val count =
                MoECardHelper.getUnClickedCardCount(context, instanceMeta.appId)
            return unClickedCardsCountToJson(count?.count ?: 0L, instanceMeta).toString()
        } catch (e: Throwable) {
            logger.log(LogLevel.ERROR, e, message = { "$tag getUnClickedCardsCount() : " })
            return null
        }
    }

    /**
     * Unlike cardClicked and cardDelivered, a blank payload here returns at once instead of going
     * on to parse.
     */
    fun cardShown(context: Context, cardShownPayload: String) {
        try {
            if (cardShownPayload.isBlank()) {
                logger.log(LogLevel.ERROR, message = { "$tag cardShown() : Payload empty." })
                return
            }
            logger.log(message = { "$tag cardShown() : Notify Card Shown cardShownPayload:$cardShownPayload" })
            cardShown(context, JSONObject(cardShownPayload))
        } catch (e: Throwable) {
            Logger.print(LogLevel.ERROR, e) { "$tag cardShown() : " }
        }
    }

    /**
     * Needs only the "card" object from the data payload, with no widget id. If the object is
     * missing or cardModelFromJson fails, the impression is dropped and only logged.
     */
    fun cardShown(context: Context, cardShownJson: JSONObject) {
        try {
            logger.log(message = { "$tag cardShown() : Notify Card Shown cardShownJson:$cardShownJson" })
            val instanceMeta = instanceMetaFromJson(cardShownJson)
            val dataPayload = dataPayloadFromJson(cardShownJson)
            val cardJson = dataPayload.getJSONObject("card")
            val card = cardModelFromJson(cardJson)
            MoECardHelper.cardShown(context, card, instanceMeta.appId)
        } catch (e: Throwable) {
            logger.log(LogLevel.ERROR, e, message = { "$tag cardShown() : " })
        }
    }

    /**
     * Walks every entry in PluginInstanceProvider.callbackCache and passes each entry its own key.
     * If one entry throws, the loop ends, so the entries after it are not notified on this call.
     */
    fun onFrameworkDetached() {
        try {
            for ((key, value) in PluginInstanceProvider.callbackCache) {
                value.onFrameworkDetached(key)
            }
        } catch (e: Throwable) {
            logger.log(LogLevel.ERROR, e, message = { "$tag onFrameworkDetached() " })
        }
    }

    /**
     * Internal fetch that guarantees the listener hears back. On a blank payload, a parse failure
     * or any exception, the listener receives null instead of being left waiting.
     */
    internal fun fetchCards(
        context: Context,
        fetchCardsPayload: String,
        cardAvailableListener: CardAvailableListener
    ) {
        try {
            if (fetchCardsPayload.isBlank()) {
                logger.log(LogLevel.ERROR, message = { "$tag fetchCards() Payload empty." })
                // Posted to the main thread rather than called directly, so the null result
                // reaches the listener on the main thread whatever thread made the call.
                GlobalResources.mainThread.post { cardAvailableListener.onCardAvailable(null) }
                return
            }
            logger.log(message = { "$tag fetchCards() : Fetch Latest Cards fetchCardsPayload:$fetchCardsPayload" })
            // The JSONObject overload catches its own failures and sends its own null. So this
            // outer catch only handles errors raised here, such as the JSONObject constructor
            // rejecting the payload. Either way, the listener gets exactly one null.
            fetchCards(context, JSONObject(fetchCardsPayload), cardAvailableListener)
        } catch (e: Throwable) {
            GlobalResources.mainThread.post { cardAvailableListener.onCardAvailable(null) }
            Logger.print(LogLevel.ERROR, e) { "$tag fetchCards() : " }
        }
    }

    internal fun fetchCards(
        context: Context,
        fetchCardsJson: JSONObject,
        cardAvailableListener: CardAvailableListener
    ) {
        try {
            logger.log(message = { "$tag fetchCards() : Fetch Latest Cards fetchCardsJson:$fetchCardsJson" })
            val instanceMeta = instanceMetaFromJson(fetchCardsJson)
            // On success the listener goes to MoECardHelper, and delivering the fetched cards, or
            // null, is then up to the SDK.
            MoECardHelper.fetchCards(
                context, instanceMeta.appId,
                cardAvailableListener
            )
        } catch (e: Throwable) {
            // Covers failures in reading the metadata or starting the fetch, which happen before
            // the SDK holds the listener.
            GlobalResources.mainThread.post { cardAvailableListener.onCardAvailable(null) }
            logger.log(LogLevel.ERROR, e, message = { "$tag fetchCards() : " })
        }
    }
}
