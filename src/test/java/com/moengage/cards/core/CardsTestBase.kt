/*
 * Shared setup for the card tests. Each test gets one engagement backend with card routes, and
 * start seeds an app id's cards, categories and sync intervals before starting its instance. Other
 * helpers drain queued work, bring the app to the foreground and read what the backend received.
 * tearDown deinitialises every instance and closes the backend after each test.
 */
package com.moengage.cards.core

import com.moengage.core.startInstance
import com.moengage.core.drain
import android.app.Activity
import android.os.Looper
import com.moengage.core.SdkInitialiser
import com.moengage.core.internal.SdkInstanceManager
import com.moengage.core.internal.initialisation.InitConfig
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.utils.currentSeconds
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stub.EngagementBackend
import stub.addCardRoutes

/** An instance started against the backend stand-in with its cards routes; one app id per test. */
abstract class CardsTestBase {

    protected val backend = EngagementBackend()
    /**
     * Card routes are added to the same backend that receives tracked events, so one object
     * answers both kinds of calls.
     */
    protected val cardsBackend = backend.addCardRoutes()
    protected val application = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        SdkInstanceManager.getAllInstances().keys.forEach { SdkInitialiser.deInitialise(application, it) }
        backend.close()
    }

    protected fun start(
        appId: String,
        vararg cards: JsonObject,
        intervals: Long = 3600,
        setup: InitConfig.() -> Unit = {}
    ): SdkInstance {
        // Seeded before the instance starts, so whatever it requests during start already finds
        // these cards.
        cardsBackend.cards(appId).apply {
            this.cards.addAll(cards)
            // Categories keep first-seen order without duplicates: Offers, News, Offers gives
            // Offers, News.
            categories = cards.map { it["category"]!!.jsonPrimitive.content }.distinct()
            // One interval serves app open, inbox and pull-to-refresh, while user_activity stays
            // 0.
            syncIntervals = Json.parseToJsonElement(
                """{"app_open":$intervals,"app_inbox":$intervals,"pull_to_refresh":$intervals,"user_activity":0}"""
            ).jsonObject
        }
        // Drains start-up work before returning, so tests begin from a settled instance.
        return backend.startInstance(appId, setup = setup).also { drain(it) }
    }

    /** Waits for the instance's worker (twice, for work queued by work), then runs main-thread posts. */
    protected fun drain(sdk: SdkInstance) {
        sdk.drain()
        // Runs tasks posted to the main looper, which the worker drain alone does not execute.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Starts an activity: the app comes to the foreground (an app-open sync). */
    protected fun foreground(sdk: SdkInstance) =
        Robolectric.buildActivity(Activity::class.java).setup().also { drain(sdk) }

    /**
     * Counts the sync requests the backend received for this app id.
     */
    protected fun syncCount(appId: String) = cardsBackend.cards(appId).syncRequests.size

    protected fun eventNames(appId: String) = backend.trackedEvents(appId).map { it["N"]!!.jsonPrimitive.content }

    companion object {
        /** A card as the backend sends it, with a text and a button widget. */
        fun card(
            id: String,
            category: String = "Offers",
            pinned: Boolean = false,
            status: String = "show",
            controls: String = "",
            priority: Int = 0
        ): JsonObject = Json.parseToJsonElement(
            """{"id":"$id","status":"$status","updated_at":${currentSeconds()},"category":"$category","priority":$priority,
            "display_controls":{"is_pin":$pinned$controls},"meta_data":{"cid":"cid-$id"},
            "template_data":{"type":"basic","containers":[{"id":1,"widgets":[
            {"id":1,"type":"text","content":"Card $id"},
            {"id":2,"type":"button","content":"Open","actions":[{"name":"navigate","type":"deeplink","value":"app://$id"}]}]}]}}"""
        ).jsonObject
    }
}
