/*
 * Starts an instance against a local engagement backend, fires experience and offering events
 * through the personalisation helper, then reads what the backend received. A second test calls
 * the attribute validators directly. Before reading the backend, the first test follows a fixed
 * order: drain, track, drain, stop the activity to send the app to the background, drain again.
 * Every instance still registered is deinitialised after each test, and then the backend is
 * closed.
 */
package com.moengage.campaigns.personalize

import com.moengage.core.drain
import android.app.Activity
import com.moengage.campaigns.personalize.internal.isValidExperience
import com.moengage.campaigns.personalize.internal.isValidOffering
import com.moengage.core.SdkInitialiser
import com.moengage.core.config.DomainConfig
import com.moengage.core.config.NetworkRequestConfig
import com.moengage.core.internal.SdkInstanceManager
import com.moengage.core.internal.initialisation.InitConfig
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stub.EngagementBackend

/** Job Z1: personalisation events through MoEPersonalizeHelper reach the backend; attribute rules. */
@RunWith(RobolectricTestRunner::class)
class PersonalizeTest {

    private val backend = EngagementBackend()
    private val application = RuntimeEnvironment.getApplication()
    /**
     * Holds every key the offering validator requires. The tests remove one key at a time to make
     * validation fail, and the shown call below drops the type key.
     */
    private val offering = mapOf(
        "moe_offering_id" to "o1", "moe_offering_name" to "Gold", "moe_offering_type" to "plan",
        "moe_decision_policy_id" to "p1", "moe_decision_policy_name" to "Default"
    )

    @After
    fun tearDown() {
        // Deinitialises each instance left from the test so the next test starts with none, before
        // the backend it talks to is closed.
        SdkInstanceManager.getAllInstances().keys.forEach { SdkInitialiser.deInitialise(application, it) }
        backend.close()
    }

    /**
     * The non-null assertion throws if the app id has no instance, as after a failed initialise.
     */
    private fun drain(appId: String) = SdkInstanceManager.getSdkInstance(appId)!!.drain()

    @Test
    fun z1_validatedAttributesAreTrackedAndReachBackend() {
        val appId = "z1-app"
        val initConfig = InitConfig(appId).apply {
            networkRequestConfig = NetworkRequestConfig(domainConfig = DomainConfig(backend.domain))
        }
        // initialise reports success as a Boolean. The drain after it lets start-up work finish
        // before any event is tracked.
        assertTrue(SdkInitialiser.initialise(application, initConfig))
        drain(appId)
        // Builds and resumes an activity so the app is in the foreground. Stopping it later moves
        // the app to the background.
        val activity = Robolectric.buildActivity(Activity::class.java).setup()

        MoEPersonalizeHelper.experienceShown(application, mapOf("cid" to "c1", "experience" to "Hero"), appId)
        // The second entry lacks the experience key, so only c2 is expected among the clicked
        // events below.
        MoEPersonalizeHelper.experienceClicked(
            application, listOf(mapOf("cid" to "c2", "experience" to "Side"), mapOf("cid" to "c3")), appId
        )
        // The offering lacks its type key, so no offering-shown event appears in the expected
        // list.
        MoEPersonalizeHelper.offeringShown(application, offering - "moe_offering_type", appId)
        // Expected to give two events: an offering click whose cid is null because the offering
        // map has none, then an experience click for c4.
        MoEPersonalizeHelper.offeringClicked(application, offering, mapOf("cid" to "c4", "experience" to "Deal"), appId)
        drain(appId)
        activity.stop()
        drain(appId)

        // Only names with the MOE_ prefix are kept, so no other tracked event can shift the
        // expected list.
        val events = backend.trackedEvents(appId).filter { it["N"]!!.jsonPrimitive.content.startsWith("MOE_") }
        // Each event is rendered as name:cid, with null when the attributes carry no cid.
        assertEquals(
            listOf(
                "MOE_PERSONALIZATION_MESSAGE_SHOWN:c1", "MOE_PERSONALIZATION_MESSAGE_CLICKED:c2",
                "MOE_OFFERING_CLICKED:null", "MOE_PERSONALIZATION_MESSAGE_CLICKED:c4"
            ),
            events.map { "${it["N"]!!.jsonPrimitive.content}:${it["EVENT_ATTRS"]!!.jsonObject["cid"]?.jsonPrimitive?.content}" }
        )
        // Shown events are non-interactive, clicks are interactive.
        assertEquals(listOf(true, false, false, false), events.map { it.containsKey("N_I_E") })
        // Index 2 is the offering click, which carries the offering's attributes.
        assertEquals("Gold", events[2]["EVENT_ATTRS"]!!.jsonObject["moe_offering_name"]!!.jsonPrimitive.content)
    }

    @Test
    fun attributeValidationNeedsEveryKeyWithAnyValue() {
        // A key present with a null value still counts, and extra keys are ignored.
        assertTrue(mapOf("cid" to null, "experience" to "x", "extra" to 1).isValidExperience())
        assertFalse(mapOf("experience" to "x").isValidExperience())
        assertFalse(mapOf<String, Any?>("cid" to "c").isValidExperience())
        // Here too, a null value on a required key keeps the offering valid.
        assertTrue((offering + ("moe_offering_id" to null)).isValidOffering())
        // Removing any single key must make the offering invalid. The key is the assertion
        // message, so a failure names it.
        offering.keys.forEach { assertFalse(it, (offering - it).isValidOffering()) }
    }
}
