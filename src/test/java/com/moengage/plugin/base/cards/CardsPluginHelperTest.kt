/*
 * Drives CardsPluginHelper with the JSON strings a hybrid framework sends. accountMeta.appId picks
 * the SDK instance, and data carries the arguments. Results come back as JSON, and tests unwrap
 * their data object. Sync events go to the instance's CardEventCallback, but only after
 * initialise. An event raised before initialise, or after onFrameworkDetached, is delivered at the
 * next initialise. Background work is flushed with drain before results are read.
 */
package com.moengage.plugin.base.cards

import android.os.Looper
import com.moengage.cards.core.CardsTestBase
import com.moengage.cards.core.listener.CardAvailableListener
import com.moengage.cards.core.model.CardData
import com.moengage.plugin.base.cards.internal.CardEventCallback
import com.moengage.plugin.base.cards.internal.PluginInstanceProvider
import com.moengage.plugin.base.cards.internal.model.events.CardEventType
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job K7: every cards operation from the hybrid framework's JSON payloads, and its sync events. */
@RunWith(RobolectricTestRunner::class)
class CardsPluginHelperTest : CardsTestBase() {

    private val helper = CardsPluginHelper()

    /**
     * data defaults to an empty object for operations that take no arguments.
     */
    private fun payload(appId: String, data: String = "{}") = """{"accountMeta":{"appId":"$appId"},"data":$data}"""

    /**
     * Throws a NullPointerException when the helper returned null, so null results are checked
     * with assertNull instead.
     */
    private fun data(result: String?) = JSONObject(result!!).getJSONObject("data")

    @Test
    fun k7_operationsFromJsonPayloadsWithResultsAndSyncEventsForTheFramework() {
        // showAllTab turns on the all-category tab, which isAllCategoryEnabled reports.
        cardsBackend.cards("k7").showAllTab = true
        val sdk = start("k7", card("c1", pinned = true), card("c2", "News"))
        val events = mutableListOf<Pair<CardEventType, JSONObject>>()
        PluginInstanceProvider.getCardsEventHandlerForInstance("k7").callback =
            CardEventCallback { type, json -> events.add(type to JSONObject(json)) }
        // The section-loaded sync runs, but no callback fires before initialise.
        helper.onCardSectionLoaded(application, payload("k7"))
        drain(sdk)
        assertTrue(events.isEmpty())
        // initialise delivers the held sync as INBOX_OPEN_SYNC, with hasUpdates true.
        helper.initialise(payload("k7"))
        assertEquals(CardEventType.INBOX_OPEN_SYNC, events.single().first)
        assertTrue(events.single().second.getJSONObject("data").getBoolean("hasUpdates"))

        assertEquals("""["Offers","News"]""", data(helper.getCardsCategories(application, payload("k7"))).getJSONArray("categories").toString())
        assertTrue(data(helper.isAllCategoryEnabled(application, payload("k7"))).getBoolean("isAllCategoryEnabled"))
        assertEquals(2, data(helper.getCardsInfo(application, payload("k7"))).getJSONArray("cards").length())
        // c1 is created without a category and comes back as the first card under Offers.
        val card = data(helper.getCardsForCategory(application, payload("k7", """{"category":"Offers"}""")))
            .getJSONArray("cards").getJSONObject(0)
        assertEquals("c1", card.getString("card_id"))
        assertEquals(0L, data(helper.getNewCardsCount(application, payload("k7"))).getLong("count"))

        // The card object read from an earlier result is passed back unchanged in data.
        helper.cardShown(application, payload("k7", """{"card":$card}"""))
        helper.cardClicked(application, payload("k7", """{"card":$card,"widgetId":2}"""))
        drain(sdk)
        // Of c1 and c2 only c1 was clicked, so one card is unclicked.
        assertEquals(1L, data(helper.getUnClickedCardsCount(application, payload("k7"))).getLong("count"))
        helper.deleteCards(application, payload("k7", """{"cards":[$card]}"""))
        drain(sdk)
        assertEquals(0, data(helper.getCardsForCategory(application, payload("k7", """{"category":"Offers"}"""))).getJSONArray("cards").length())

        // After detaching, the refresh sync gives no callback and the count stays at one. The next
        // initialise delivers it as PULL_TO_REFRESH_SYNC.
        helper.onFrameworkDetached()
        helper.refreshCards(application, payload("k7"))
        drain(sdk)
        assertEquals(1, events.size)
        helper.initialise(payload("k7"))
        assertEquals(CardEventType.PULL_TO_REFRESH_SYNC, events.last().first)
    }

    @Test
    fun k7_blankBadAndUnknownAppPayloads() {
        val sdk = start("k7-bad", card("c1"))
        foreground(sdk)
        // Blank, malformed and category-less payloads return null instead of throwing.
        assertNull(helper.getCardsCategories(application, " "))
        assertNull(helper.getCardsInfo(application, "{not json"))
        assertNull(helper.getCardsForCategory(application, payload("k7-bad")))
        // An empty delete and a click without a card change nothing: one card is still unclicked
        // afterwards.
        helper.deleteCards(application, "")
        helper.cardClicked(application, payload("k7-bad", "{}"))
        drain(sdk)
        assertEquals(1L, data(helper.getUnClickedCardsCount(application, payload("k7-bad"))).getLong("count"))

        // An app id with no instance gives zero counts and empty categories, not null.
        assertEquals(0L, data(helper.getNewCardsCount(application, payload("unknown-app"))).getLong("count"))
        assertEquals(0, data(helper.getCardsCategories(application, payload("unknown-app"))).getJSONArray("categories").length())

        val fetched = mutableListOf<CardData?>()
        val listener = CardAvailableListener { fetched.add(it) }
        // Bad and unknown payloads still call the listener, with null, on the main looper. The
        // looper is idled so those calls run.
        helper.fetchCards(application, "", listener)
        helper.fetchCards(application, payload("unknown-app"), listener)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(null, null), fetched)
        helper.fetchCards(application, payload("k7-bad"), listener)
        drain(sdk)
        // A valid payload fetches the instance's only card, c1.
        assertEquals(listOf("c1"), fetched.last()!!.cards.map { it.cardId })
    }
}
