/*
 * Runs the cards flow end to end under Robolectric. The local backend is seeded with an empty
 * remote config and two cards in the Offers category. An instance is then initialised against the
 * backend's domain, and every card operation goes through CardsPluginHelper as a JSON string that
 * the payload lambda wraps with the app id. The SDK does its work on the instance's task handler,
 * so waitForSdk runs after each step before any result is read. Backgrounding the activity at the
 * end sends pending data, and then the backend's deleted cards, card stats and events are printed.
 */
package com.moengage.core

import android.app.Activity
import android.os.Looper
import com.moengage.core.config.DomainConfig
import com.moengage.core.config.NetworkRequestConfig
import com.moengage.core.internal.SdkInstanceManager
import com.moengage.core.internal.initialisation.InitConfig
import com.moengage.plugin.base.cards.CardsPluginHelper
import com.moengage.plugin.base.cards.internal.CardEventCallback
import com.moengage.plugin.base.cards.internal.PluginInstanceProvider
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stub.EngagementBackend
import stub.addCardRoutes
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The host app's part for cards, as a hybrid framework's bridge does it: initialise an instance
 * against the backend stand-in (which serves two cards), then sync, list, click and delete cards
 * through CardsPluginHelper's JSON payloads, send the app to the background and print what came
 * back and what the backend received.
 */
@RunWith(RobolectricTestRunner::class)
class CardsExample {

    @Test
    fun run() {
        EngagementBackend().use { backend ->
            val appId = "cards-example-app"
            // Registers the card routes on the backend and returns a handle to them; its per-app
            // cards store is seeded here and read again at the end.
            val cardsBackend = backend.addCardRoutes()
            backend.setConfig(appId, "{}")
            cardsBackend.cards(appId).apply {
                categories = listOf("Offers")
                // Each pair becomes one card: the first value is both the card id and the
                // campaign, and the second is the text of its only widget. updated_at is the
                // current time in seconds, for example 1700000000123 ms gives 1700000000.
                listOf("welcome" to "Welcome!", "sale" to "Summer sale").forEach { (id, text) ->
                    cards.add(Json.parseToJsonElement(
                        """{"id":"$id","status":"show","updated_at":${System.currentTimeMillis() / 1000},"category":"Offers",
                        "display_controls":{},"meta_data":{"campaign":"$id"},"template_data":{"type":"basic","containers":[
                        {"id":1,"widgets":[{"id":1,"type":"text","content":"$text"}]}]}}"""
                    ).jsonObject)
                }
            }
            val application = RuntimeEnvironment.getApplication()
            // Only the domain is overridden, so the SDK's requests go to the local backend.
            SdkInitialiser.initialise(application, InitConfig(appId).apply {
                networkRequestConfig = NetworkRequestConfig(domainConfig = DomainConfig(backend.domain))
            })
            // The instance was just registered under appId by initialise; the !! fails the test if
            // it was not.
            val sdk = SdkInstanceManager.getSdkInstance(appId)!!
            // Each round queues a marker runnable on the instance's task handler and waits up to
            // 20 s for it. Three rounds give tasks that earlier tasks queued a turn as well. The
            // await result is not checked, so a round simply ends after 20 s. Idling the main
            // looper then runs whatever the tasks posted back to the main thread.
            val waitForSdk = {
                repeat(3) {
                    val latch = CountDownLatch(1)
                    sdk.taskHandler.submitRunnable { latch.countDown() }
                    latch.await(20, TimeUnit.SECONDS)
                }
                shadowOf(Looper.getMainLooper()).idle()
            }

            val helper = CardsPluginHelper()
            // Wraps a data fragment in the envelope that every helper call takes. For example,
            // payload("{}") gives {"accountMeta":{"appId":"cards-example-app"},"data":{}}.
            val payload = { data: String -> """{"accountMeta":{"appId":"$appId"},"data":$data}""" }
            // Set before helper.initialise so that every framework event the helper raises for
            // this instance is printed.
            PluginInstanceProvider.getCardsEventHandlerForInstance(appId).callback =
                CardEventCallback { type, json -> println("framework event $type: $json") }
            helper.initialise(payload("{}"))
            // Setting up an activity brings the app to the foreground before the card section is
            // loaded.
            val activity = Robolectric.buildActivity(Activity::class.java).setup()
            helper.onCardSectionLoaded(application, payload("{}"))
            waitForSdk()

            // Reads the cards array at data.cards from the helper's response. It is called again
            // after cardShown so that the card passed to cardClicked carries its updated state.
            val listCards = {
                JSONObject(helper.getCardsForCategory(application, payload("""{"category":"Offers"}""")))
                    .getJSONObject("data").getJSONArray("cards")
            }
            var cards = listCards()
            println("cards: ${(0 until cards.length()).map { cards.getJSONObject(it).getString("card_id") }}")
            // The card object goes back exactly as the helper returned it, nested under card.
            helper.cardShown(application, payload("""{"card":${cards.getJSONObject(0)}}"""))
            waitForSdk()
            cards = listCards()
            // widgetId 1 matches the only widget in each seeded card's container.
            helper.cardClicked(application, payload("""{"card":${cards.getJSONObject(0)},"widgetId":1}"""))
            // Deletes the second listed card, which leaves only the clicked one.
            helper.deleteCards(application, payload("""{"cards":[${cards.getJSONObject(1)}]}"""))
            waitForSdk()
            println("un-clicked count: ${helper.getUnClickedCardsCount(application, payload("{}"))}")
            println("cards info: ${helper.getCardsInfo(application, payload("{}"))}")

            // Stopping the activity sends the app to the background, and that is when queued stats
            // and events are uploaded before the backend is read below.
            activity.stop()
            waitForSdk()
            println("backend deleted cards per user: ${cardsBackend.cards(appId).deleted}")
            cardsBackend.cards(appId).stats.forEach { println("backend received card stats: $it") }
            backend.trackedEvents(appId).forEach { println("backend received event: ${it["N"]}") }
            // De-initialising inside use removes the instance before the backend is closed.
            SdkInitialiser.deInitialise(application, appId)
        }
    }
}
