/*
 * Robolectric tests that drive universal link click handling against a stub backend. Clicks are
 * read from a launched activity's intent and kept in the repository with debug meta while uploads
 * fail. Each test starts an instance by app id, queues failure codes on that app's click route and
 * calls drain before asserting.
 */
package com.moengage.campaigns.core

import com.moengage.core.startInstance
import com.moengage.core.drain
import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.moengage.campaigns.core.internal.model.ulink.UniversalLinkClickDebugMetaData
import com.moengage.campaigns.core.internal.model.ulink.UniversalLinkClickMeta
import com.moengage.campaigns.core.internal.model.ulink.UniversalLinkClickMetaData
import com.moengage.campaigns.core.internal.repository.CampaignsCoreRepository.Companion.repository
import com.moengage.campaigns.core.internal.ulink.UniversalLinkClickHandler
import com.moengage.core.SdkInitialiser
import com.moengage.core.internal.SdkInstanceManager
import com.moengage.core.internal.initialisation.InitConfig
import com.moengage.core.internal.model.InstanceMeta
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.remoteconfig.RemoteConfig
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stub.EngagementBackend
import stub.addCampaignRoutes
import stub.universalLinkClicks

/** Job U1: universal link clicks from an activity's intent are stored, retried and sent; retry rules. */
@RunWith(RobolectricTestRunner::class)
class UniversalLinkTest {

    /**
     * Backend with the campaign routes; its click route records received bodies and answers queued
     * failure codes first.
     */
    private val backend = EngagementBackend().apply { addCampaignRoutes() }
    private val application = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        // Every started instance is deinitialised before the backend closes, so tests do not share
        // state.
        SdkInstanceManager.getAllInstances().keys.forEach { SdkInitialiser.deInitialise(application, it) }
        backend.close()
    }

    /**
     * Reads at most 100 stored clicks and pairs each campaign info with its retry count, or null
     * when a click has no debug meta.
     */
    private fun SdkInstance.storedClicks() =
        repository(application).getUniversalLinkClick(100).map { it.campaignInfo to it.debugMeta?.retryCount }

    @Test
    fun u1_clickFromIntentIsKeptOnFailureAndSentOnBackground() {
        val sdk = backend.startInstance("u1-app")
        val clicks = backend.universalLinkClicks("u1-app")
        clicks.failures.add(503)
        // The moeq query value, campaign-42, becomes the click's campaign info.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.test/sale?moeq=campaign-42"))
        val activity = Robolectric.buildActivity(Activity::class.java, intent).setup()
        sdk.drain()
        assertTrue(clicks.received.isEmpty())
        // The 503 left the click stored with retry count 1 and nothing received.
        assertEquals(listOf("campaign-42" to 1), sdk.storedClicks())

        // Stopping the activity starts the next send; with the one queued failure used up, it
        // succeeds.
        activity.stop()
        sdk.drain()
        val click = clicks.received.single()
        assertEquals("campaign-42", click["tracking_data"]!!.jsonObject["moeq"]!!.jsonPrimitive.content)
        assertEquals("u1-app", click["meta_data"]!!.jsonObject["app_id"]!!.jsonPrimitive.content)
        // r_c and r_r carry the one earlier failure: count 1, codes [503].
        assertEquals("""{"r_c":1,"r_r":[503]}""", click["debug_meta"].toString())
        // A sent click is removed from storage.
        assertTrue(sdk.storedClicks().isEmpty())
    }

    @Test
    fun retryLimitDropsAClickThatFailedAThousandTimes() {
        val sdk = backend.startInstance("u1-limit")
        backend.universalLinkClicks("u1-limit").failures.addAll(listOf(500, 500))
        // Stored straight into the repository: old at 1000 retries, young at 999.
        listOf("old" to 1000, "young" to 999).forEach { (info, retries) ->
            sdk.repository(application).addUniversalLinkClick(
                UniversalLinkClickMeta(
                    campaignInfo = info,
                    clickTimestamp = 1L,
                    debugMeta = UniversalLinkClickDebugMetaData(retries, JsonArray(emptyList())),
                    metaData = UniversalLinkClickMetaData("request-$info")
                )
            )
        }
        val handler = UniversalLinkClickHandler.getInstance(sdk)
        // Each failure ends the run: the first drops "old", the second counts one more for "young".
        repeat(2) {
            handler.syncUniversalLinkClickData(application)
            sdk.drain()
        }
        // young went from 999 to 1000 and stayed, while old, already at 1000, was dropped on
        // failure.
        assertEquals(listOf("young" to 1000), sdk.storedClicks())
    }

    @Test
    fun debugMetaKeepsLastFiveDistinctCodesAndLinkNeedsMoeq() {
        // Built without the backend or initialisation; only the debug meta and link parsing
        // helpers are used.
        val sdk = SdkInstance(InstanceMeta("u1-rules", true, false), InitConfig("u1-rules"), RemoteConfig())
        val handler = UniversalLinkClickHandler.getInstance(sdk)
        fun codes(meta: UniversalLinkClickDebugMetaData) = meta.retryCount to meta.retryReason.map { it.toString() }

        // With no earlier meta the count starts at 1 with the one code.
        assertEquals(1 to listOf("500"), codes(handler.getUpdatedDebugMeta(null, 500)))
        val five = UniversalLinkClickDebugMetaData(7, JsonArray((1..5).map { JsonPrimitive(it) }))
        // Five codes is the cap: the count goes from 7 to 8, code 1 falls off and 6 is appended.
        assertEquals(8 to listOf("2", "3", "4", "5", "6"), codes(handler.getUpdatedDebugMeta(five, 6)))
        val one = UniversalLinkClickDebugMetaData(1, JsonArray(listOf(JsonPrimitive(500))))
        // A repeated code is not added twice, but the count still rises from 1 to 2.
        assertEquals(2 to listOf("500"), codes(handler.getUpdatedDebugMeta(one, 500)))

        with(handler) {
            assertEquals("c-1", Uri.parse("https://a.test/p?x=1&moeq=c-1").getUniversalLinkParams()?.campaignInfo)
            // moeq decodes to a single space and gives null, the same as having no moeq at all.
            assertNull(Uri.parse("https://a.test/p?moeq=%20").getUniversalLinkParams())
            assertNull(Uri.parse("https://a.test/p").getUniversalLinkParams())
            // A null Uri also yields null.
            assertNull((null as Uri?).getUniversalLinkParams())
        }
    }
}
