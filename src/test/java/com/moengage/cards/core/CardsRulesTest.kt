/*
 * Checks the rules the card jobs rest on. Some tests call Evaluator and CardParser directly with
 * hand-built values; others go through a started instance. The rules covered are sync and stat
 * intervals, identity-triggered syncs, display controls and expiry, the order of pinned and
 * prioritised cards, once-per-session impressions, and the retry of failed deletions. The direct
 * checks build a CardMeta with meta(), varying only the display controls, the show count and the
 * deletion time.
 */
package com.moengage.cards.core

import com.moengage.cards.core.internal.CardInstanceProvider
import com.moengage.cards.core.internal.model.CardMeta
import com.moengage.cards.core.internal.model.CardPayload
import com.moengage.cards.core.internal.model.GlobalCampaignState
import com.moengage.cards.core.internal.repository.CardParser
import com.moengage.cards.core.internal.repository.Evaluator
import com.moengage.cards.core.model.CampaignState
import com.moengage.cards.core.model.DisplayControl
import com.moengage.cards.core.model.Showtime
import com.moengage.core.config.LogConfig
import com.moengage.core.internal.data.userattributes.UserIdentityHandler
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.utils.currentMillis
import com.moengage.core.internal.utils.coreRepository
import com.moengage.core.internal.utils.currentSeconds
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stub.EngagementBackend
import java.util.Calendar

/** The rules the card jobs rest on: sync intervals, display controls and expiry, order, impressions, deletions. */
@RunWith(RobolectricTestRunner::class)
class CardsRulesTest : CardsTestBase() {

    private val logger = Logger { LogConfig.defaultConfig() }
    /**
     * The evaluator and the parser below share this logger, built from the default log config.
     */
    private val evaluator = Evaluator(logger)

    /**
     * A deletionTime of -1 means no expiry, as the parser checks below show. The shown value fills
     * the campaign-state field that the maxCount rule is checked against below.
     */
    private fun meta(controls: DisplayControl = DisplayControl(), shown: Long = 0, deletionTime: Long = -1) =
        CardMeta(1, "c", "Offers", false, CampaignState(0, false, 0, -1, shown), deletionTime, controls, emptyMap(), true, 0, JsonObject(emptyMap()))

    @Test
    fun syncIntervalEvaluation() {
        val now = currentSeconds()
        // With the flag false a sync is required even though the last one was just now. With it
        // true, 100 s since the last sync is under 3600 but over 60.
        assertTrue(evaluator.isCardSyncRequired(false, 3600, now, now))
        assertFalse(evaluator.isCardSyncRequired(true, 3600, now - 100, now))
        assertTrue(evaluator.isCardSyncRequired(true, 60, now - 100, now))
        // A stat sync is required when none was ever made (time 0), and not when the last was 10 s
        // ago against 900.
        assertTrue(evaluator.isStatSyncRequired(0, 900, now))
        assertFalse(evaluator.isStatSyncRequired(now - 10, 900, now))
    }

    @Test
    fun identityChangedBackToTheSyncedOneSyncsAgain() {
        val (a, b) = mapOf("email" to "a@shop.example") to mapOf("email" to "b@shop.example")
        val sdk = start("rules-identity", card("c1"))
        // Stores identity a before the first sync, so the app-open sync sends a.
        sdk.coreRepository(application).storeUserIdentity(a)
        foreground(sdk)

        UserIdentityHandler(sdk).updateIdentity(application, b)
        // Switching to b and back to a gives two more syncs, three in all. The last one carries a
        // even though a matches the identity of the first.
        UserIdentityHandler(sdk).updateIdentity(application, a)
        drain(sdk)

        val requests = cardsBackend.cards("rules-identity").syncRequests
        assertEquals(3, requests.size)
        assertEquals(Json.encodeToJsonElement(a), requests[2]["identifiers"]!!.jsonObject["user_identities"])
    }

    @Test
    fun displayControlsAndExpiryDecideWhetherACardShows() {
        val now = currentMillis()
        assertTrue(evaluator.canShowCard(meta(), now))
        // With a maximum of 2 and 2 shows already counted, the card cannot show.
        assertFalse(evaluator.canShowCard(meta(DisplayControl(maxCount = 2), shown = 2), now))
        val hour = Calendar.getInstance()[Calendar.HOUR_OF_DAY]
        // The slot starts at the next hour, so the current time falls outside it. Modulo 24 wraps
        // the end of the day: at hour 23 the slot is 00:00 to 01:59.
        val laterSlot = Showtime("%02d:00".format((hour + 1) % 24), "%02d:59".format((hour + 2) % 24))
        assertFalse(evaluator.canShowCard(meta(DisplayControl(showtime = laterSlot)), now))
        // The deletion time is in seconds while now is in milliseconds, hence now / 1000. One
        // second in the past means expired.
        assertFalse(evaluator.canShowCard(meta(deletionTime = now / 1000 - 1), now))

        val parser = CardParser(logger)
        fun deletionTime(controls: DisplayControl) = parser.cardPayloadToEntity(
            CardPayload("c", controls, GlobalCampaignState(firstReceived = 1000), card("c")), "user"
        )!!.deletionTime
        // An explicit expire_at wins: 5000, not first received 1000 plus 10.
        assertEquals(5000L, deletionTime(DisplayControl(expireAt = 5000, expireAfterDelivered = 10)))
        // First received 1000 plus expire-after-delivered 10 gives 1010.
        assertEquals(1010L, deletionTime(DisplayControl(expireAfterDelivered = 10)))
        // Expire-after-seen sets no deletion time before the card is seen, so -1.
        assertEquals(-1L, deletionTime(DisplayControl(expireAfterSeen = 10)))
        // Without a first-delivered time from the backend the card counts as delivered now.
        val delivered = parser.cardPayloadToEntity(
            CardPayload("c", DisplayControl(expireAfterDelivered = 10), GlobalCampaignState(firstReceived = -1), card("c")), "user"
        )!!
        // The bound is delivery time plus 10, less a second of slack for the clock ticking between
        // parse and check.
        assertTrue(delivered.deletionTime >= currentSeconds() + 9)
    }

    @Test
    fun onePinnedCardThatCanShowComesFirstUntilClicked() {
        // b is pinned but has max_times_to_show 0, so c is the only pinned card that can show.
        val sdk = start(
            "rules-pin", card("a", priority = 2), card("b", pinned = true, controls = ""","max_times_to_show":0"""),
            card("c", pinned = true), card("d", "News", priority = 1)
        )
        foreground(sdk)
        val repository = CardInstanceProvider.getRepositoryForInstance(application, sdk)
        // All lists pinned c first, then the rest by priority: a (2) before d (1). b is dropped
        // since it cannot show.
        assertEquals(listOf("c", "a", "d"), repository.cardsByCategory("All").map { it.cardId })
        assertEquals(listOf("c", "a"), repository.cardsByCategory("Offers").map { it.cardId })

        val pinned = MoECardHelper.getCardsForCategory(application, "Offers", "rules-pin").cards.first()
        MoECardHelper.cardClicked(application, pinned, -1, "rules-pin")
        drain(sdk)
        // Once clicked, c loses its lead and falls back to priority order behind a.
        assertEquals(listOf("a", "c"), repository.cardsByCategory("Offers").map { it.cardId })
    }

    @Test
    fun impressionCountsOncePerCardSectionSession() {
        val sdk = start("rules-shown", card("a", controls = ""","expire_after_seen":3600"""))
        foreground(sdk)
        // Fetches the card again on each call, so every use sees the latest stored state.
        val card = { MoECardHelper.getCardsForCategory(application, "Offers", "rules-shown").cards.single() }
        // Shown twice in the same card-section session, it is counted once.
        repeat(2) {
            MoECardHelper.cardShown(application, card(), "rules-shown")
            drain(sdk)
        }
        val state = card().metaData
        assertEquals(1L, state.campaignState.localShowCount)
        // Expire-after-seen 3600 sets the deletion time to the first-seen time plus 3600.
        assertEquals(state.campaignState.firstSeen + 3600, state.deletionTime)

        // Unloading ends the session, so the next impression counts again, while first seen stays
        // unchanged.
        MoECardHelper.onCardSectionUnloaded(application, "rules-shown")
        MoECardHelper.cardShown(application, card(), "rules-shown")
        drain(sdk)
        assertEquals(2L, card().metaData.campaignState.localShowCount)
        assertEquals(state.campaignState.firstSeen, card().metaData.campaignState.firstSeen)

        // A sync whose payload reports no first-shown time keeps the local one and the expiry from it.
        CardInstanceProvider.getRepositoryForInstance(application, sdk).storeLastCardSyncTime(0)
        MoECardHelper.refreshCards(application, "rules-shown") {}
        drain(sdk)
        // The forced refresh makes the second sync, after the app-open one.
        assertEquals(2, syncCount("rules-shown"))
        assertEquals(state.campaignState.firstSeen, card().metaData.campaignState.firstSeen)
        assertEquals(state.deletionTime, card().metaData.deletionTime)
    }

    @Test
    fun deletedAndExpiredIdsStayQueuedUntilTheBackendTakesThem() {
        // x has an expire_at 10 s in the past, so it is expired from the start.
        val sdk = start("rules-delete", card("a", priority = 1), card("b"), card("x", controls = ""","expire_at":${currentSeconds() - 10}"""))
        val activity = foreground(sdk)
        val repository = CardInstanceProvider.getRepositoryForInstance(application, sdk)
        // Swaps in a delete route that answers 500 and keeps the previous route to restore later.
        // put returns the old value, which is non-null asserted.
        val deleteRoute = backend.routes.put("v1/cards/user/delete", EngagementBackend.Route(true) { EngagementBackend.Reply(500, "{}") })!!

        // Deletes the first Offers card, a, which has the higher priority.
        MoECardHelper.deleteCards(application, MoECardHelper.getCardsForCategory(application, "Offers", "rules-delete").cards.take(1), "rules-delete")
        drain(sdk)
        repository.storeLastCardSyncTime(0)
        MoECardHelper.refreshCards(application, "rules-delete") {}
        drain(sdk)
        // Only b remains after the refresh: a is deleted locally and x has expired.
        assertEquals(listOf("b"), MoECardHelper.getCardsForCategory(application, "Offers", "rules-delete").cards.map { it.cardId })
        activity.stop()
        drain(sdk)
        // Because the delete call failed, both a and the expired x stay queued.
        assertEquals(setOf("a", "x"), repository.getDeletedCardIds())

        backend.routes["v1/cards/user/delete"] = deleteRoute
        // Another foreground and background cycle retries the queue. With the working route
        // restored, the queue empties and the backend records both ids.
        foreground(sdk).stop()
        drain(sdk)
        assertTrue(repository.getDeletedCardIds().isEmpty())
        val user = cardsBackend.cards("rules-delete").syncRequests.first()["unique_id"]!!.jsonPrimitive.content
        assertEquals(setOf("a", "x"), cardsBackend.cards("rules-delete").deleted[user])
    }
}
