/*
 * Drives the card feature end to end. Each test starts an instance for its own app id with cards
 * served by the backend routes, brings the app to the foreground, then calls the public card
 * helper and checks both its answers and what reached the backend. The tests cover sync triggers
 * and intervals, reads by category, new and unclicked counts, delivered, shown and clicked
 * tracking, deletions and stats sent on backgrounding, and clearing state on logout and
 * deinitialisation. Every call that queues work is followed by drain before any assertion.
 */
package com.moengage.cards.core

import com.moengage.core.deInitialiseAndWait
import com.moengage.cards.core.internal.CardHelperInternal
import com.moengage.cards.core.internal.CardInstanceProvider
import com.moengage.cards.core.model.CardData
import com.moengage.cards.core.model.SyncCompleteData
import com.moengage.cards.core.model.enums.SyncType
import com.moengage.core.MoECoreHelper
import com.moengage.core.analytics.MoEAnalyticsHelper
import com.moengage.core.internal.utils.currentSeconds
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs K1-K6 through MoECardHelper, the app's lifecycle and core's user and instance calls. */
@RunWith(RobolectricTestRunner::class)
class CardsJobsTest : CardsTestBase() {

    @Test
    fun k1_syncsOnAppOpenInboxRefreshAndIdentityChangeRespectingIntervals() {
        val sdk = start("k1", card("c1"))
        // Coming to the foreground makes the app-open sync, the only one so far.
        foreground(sdk)
        assertEquals(1, syncCount("k1"))
        // Categories come from the cards seeded by start, here only Offers.
        assertEquals(listOf("Offers"), MoECardHelper.getCardCategories(application, "k1"))

        val results = mutableListOf<SyncCompleteData>()
        // The inbox opens well inside the 3600 s interval set by start, so no second sync runs.
        // The callback still reports INBOX_OPEN without updates.
        MoECardHelper.onCardSectionLoaded(application, "k1") { results.add(it) }
        drain(sdk)
        assertEquals(1, syncCount("k1"))

        // Moves the last sync back 4000 s, past the 3600 s pull-to-refresh interval, so the
        // refresh below syncs and finds the new News card.
        CardInstanceProvider.getRepositoryForInstance(application, sdk).storeLastCardSyncTime(currentSeconds() - 4000)
        cardsBackend.cards("k1").cards.add(card("c2", "News"))
        MoECardHelper.refreshCards(application, "k1") { results.add(it) }
        drain(sdk)
        assertEquals(2, syncCount("k1"))
        // Callbacks arrive in call order: the inbox open without updates, then the refresh with
        // the added card.
        assertEquals(listOf(SyncType.INBOX_OPEN to false, SyncType.PULL_TO_REFRESH to true), results.map { it.syncType to it.hasUpdates })

        // Setting a unique id changes the user identity. At least one more sync is expected, so
        // the check uses >= rather than an exact count.
        MoEAnalyticsHelper.setUniqueId(application, "user-1", "k1")
        drain(sdk)
        assertTrue(syncCount("k1") >= 3)
        // The newest sync request must carry the new uid under identifiers.
        val identifiers = cardsBackend.cards("k1").syncRequests.last()["identifiers"]!!.jsonObject
        assertEquals("user-1", identifiers["uid"]!!.jsonPrimitive.content)
    }

    @Test
    fun k2_readsCategoriesCardsInfoAllTabAndFetch() {
        cardsBackend.cards("k2").showAllTab = true
        // c3 has status hidden, so it is expected in no category or list below.
        val sdk = start("k2", card("c1", pinned = true), card("c2", "News"), card("c3", status = "hidden"))
        foreground(sdk)

        assertEquals(listOf("Offers", "News"), MoECardHelper.getCardCategories(application, "k2"))
        // Offers holds only c1 because the hidden c3 is left out.
        assertEquals(listOf("c1"), MoECardHelper.getCardsForCategory(application, "Offers", "k2").cards.map { it.cardId })
        assertTrue(MoECardHelper.isAllCategoryEnabled(application, "k2"))
        val info = MoECardHelper.getCardsInfo(application, "k2")
        assertTrue(info.shouldShowAllTab)
        assertEquals(listOf("c1", "c2"), info.cards.map { it.cardId })
        // Reads the text widget that card() puts first in the first container.
        assertEquals("Card c2", info.cards[1].template.containers[0].widgetList[0].content)

        var fetched: CardData? = null
        // fetchCards answers through its callback, which has run once drain returns.
        MoECardHelper.fetchCards(application, "k2") { fetched = it }
        drain(sdk)
        assertEquals(listOf("c1", "c2"), fetched!!.cards.map { it.cardId })
    }

    @Test
    fun k3_countsNewAndUnClickedCardsDirectlyAndThroughListeners() {
        // c3 has max_times_to_show 0, so it can never show, and both counts below are 2 rather
        // than 3.
        val sdk = start("k3", card("c1"), card("c2"), card("c3", controls = ""","max_times_to_show":0"""))
        foreground(sdk)
        assertEquals(2L, MoECardHelper.getNewCardCount(application, "k3")!!.count)
        assertEquals(2L, MoECardHelper.getUnClickedCardCount(application, "k3")!!.count)

        val card = MoECardHelper.getCardsForCategory(application, "Offers", "k3").cards.first()
        // One click leaves the new count at 2 but lowers the unclicked count from 2 to 1.
        MoECardHelper.cardClicked(application, card, -1, "k3")
        drain(sdk)
        var newCount = -1L
        var unClickedCount = -1L
        // The async variants report through callbacks after drain. The -1 starting values would
        // fail the asserts if a callback never ran.
        CardHelperInternal().getNewCardCountAsync(application, sdk) { newCount = it.count }
        CardHelperInternal().getUnClickedCardCountAsync(application, sdk) { unClickedCount = it.count }
        drain(sdk)
        assertEquals(2L, newCount)
        assertEquals(1L, unClickedCount)
    }

    @Test
    fun k4_shownClickedAndDeliveredAreStoredAndTracked() {
        val sdk = start("k4", card("c1", pinned = true))
        val activity = foreground(sdk)
        val card = MoECardHelper.getCardsForCategory(application, "Offers", "k4").cards.single()
        MoECardHelper.cardDelivered(application, "k4")
        MoECardHelper.cardShown(application, card, "k4")
        // Widget id 2 is the button widget from card(), and it is sent back as moe_widget_id.
        MoECardHelper.cardClicked(application, card, 2, "k4")
        drain(sdk)

        val stored = MoECardHelper.getCardsInfo(application, "k4").cards.single().metaData
        assertEquals(1L, stored.campaignState.localShowCount)
        assertTrue(stored.campaignState.isClicked)
        // After shown and clicked, the stored card is no longer pinned nor new, so the new count
        // drops to 0.
        assertFalse(stored.isPinned)
        assertFalse(stored.isNewCard)
        assertEquals(0L, MoECardHelper.getNewCardCount(application, "k4")!!.count)

        // Tracked events are only read after the app goes to the background and the worker drains.
        activity.stop()
        drain(sdk)
        assertTrue(eventNames("k4").containsAll(listOf("MOE_CARD_DELIVERED", "MOE_CARD_IMPRESSION", "MOE_CARD_CLICKED")))
        val clicked = backend.trackedEvents("k4").first { it["N"]!!.jsonPrimitive.content == "MOE_CARD_CLICKED" }
        assertEquals("2", clicked["EVENT_ATTRS"]!!.jsonObject["moe_widget_id"]!!.jsonPrimitive.content)
        // The cid comes from the card's meta_data, which card() fills as cid-plus-id.
        assertEquals("cid-c1", clicked["EVENT_ATTRS"]!!.jsonObject["cid"]!!.jsonPrimitive.content)
    }

    @Test
    fun k5_deletedCardsAndStatsReachBackendOnBackgroundAndStayDeleted() {
        // c1 has the higher priority, so cards[0] is c1 and cards[1] is c2.
        val sdk = start("k5", card("c1", priority = 1), card("c2"))
        val activity = foreground(sdk)
        val cards = MoECardHelper.getCardsForCategory(application, "Offers", "k5").cards
        MoECardHelper.cardShown(application, cards[1], "k5")
        // Only c1 is deleted. The category list drops it at once, before anything reaches the
        // backend.
        MoECardHelper.deleteCards(application, listOf(cards[0]), "k5")
        drain(sdk)
        assertEquals(listOf("c2"), MoECardHelper.getCardsForCategory(application, "Offers", "k5").cards.map { it.cardId })

        // Backgrounding sends the queued deletion and the stats. The backend records c1 as deleted
        // for the user and a single stats entry with show_count 1 for c2.
        activity.stop()
        drain(sdk)
        // The backend files deletions by user, so the user id is taken from the first sync
        // request.
        val user = cardsBackend.cards("k5").syncRequests.first()["unique_id"]!!.jsonPrimitive.content
        assertEquals(setOf("c1"), cardsBackend.cards("k5").deleted[user])
        val stats = cardsBackend.cards("k5").stats.single()["data"].toString()
        assertTrue(stats.contains("\"card_id\":\"c2\"") && stats.contains("\"show_count\":1"))
        assertTrue(eventNames("k5").contains("MOE_CARD_DISMISSED"))

        // A last sync time of 0 forces the next refresh to sync, after which c1 must still be
        // absent.
        CardInstanceProvider.getRepositoryForInstance(application, sdk).storeLastCardSyncTime(0)
        MoECardHelper.refreshCards(application, "k5") {}
        drain(sdk)
        assertEquals(listOf("c2"), MoECardHelper.getCardsForCategory(application, "Offers", "k5").cards.map { it.cardId })
    }

    @Test
    fun k6_logoutAndDeInitialisationClearCardState() {
        val sdk = start("k6", card("c1"))
        foreground(sdk)
        // Marking the card shown records it among the inbox session cards in the instance cache.
        MoECardHelper.cardShown(application, MoECardHelper.getCardsInfo(application, "k6").cards.single(), "k6")
        drain(sdk)
        val cache = CardInstanceProvider.getCacheForInstance(sdk)
        assertTrue(cache.inboxSessionCards.isNotEmpty())

        // Logout must empty the categories, the stored cards and the session cards of the cache
        // object obtained above.
        MoECoreHelper.logoutUser(application, "k6")
        drain(sdk)
        assertTrue(MoECardHelper.getCardCategories(application, "k6").isEmpty())
        assertTrue(MoECardHelper.getCardsInfo(application, "k6").cards.isEmpty())
        assertTrue(cache.inboxSessionCards.isEmpty())

        deInitialiseAndWait("k6")
        // After deinitialisation the provider hands out a different cache object for the same
        // instance.
        assertNotSame(cache, CardInstanceProvider.getCacheForInstance(sdk))
    }
}
