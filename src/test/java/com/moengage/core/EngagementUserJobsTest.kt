/*
 * Exercises user-level jobs of the core SDK from their public entry points, with a fresh local
 * backend for each test: identity and alias changes, a partner integration, JWT authentication,
 * de-initialisation and in-session attributes. Each test starts an instance with startInstance and
 * acts through MoEAnalyticsHelper, MoECoreHelper or an integration helper. It then reads either
 * the SDK's own state or what the backend received, which is grouped into batches holding
 * identifiers and viewsInfo. The helpers below push data out, poll for asynchronous removal and
 * pull names, attributes and identifiers out of the received JSON. tearDown de-initialises every
 * remaining instance.
 */
package com.moengage.core

import android.app.Activity
import android.os.Looper
import com.moengage.core.analytics.MoEAnalyticsHelper
import com.moengage.core.config.NetworkAuthorizationConfig
import com.moengage.core.config.NetworkRequestConfig
import com.moengage.core.internal.CoreInstanceProvider
import com.moengage.core.internal.CoreInternalHelper
import com.moengage.core.internal.SdkInstanceManager
import com.moengage.core.internal.authorization.AuthenticationHandler
import com.moengage.core.internal.initialisation.InitConfig
import com.moengage.core.internal.integrations.segment.SegmentIntegrationHelper
import com.moengage.core.internal.model.IntegrationMeta
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.VisitType
import com.moengage.core.internal.notifier.Notifier
import com.moengage.core.internal.notifier.appstate.AppStateData
import com.moengage.core.internal.notifier.appstate.AppStateObserver
import com.moengage.core.internal.notifier.state.SdkTrackingState
import com.moengage.core.internal.notifier.state.SdkTrackingStateData
import com.moengage.core.internal.notifier.state.SdkTrackingStateObserver
import com.moengage.core.internal.notifier.state.UserState
import com.moengage.core.internal.notifier.state.UserStateData
import com.moengage.core.internal.notifier.state.UserStateObserver
import com.moengage.core.internal.state.getSdkOperationBlockerManager
import com.moengage.core.model.IntegrationPartner
import com.moengage.core.model.authentication.AuthenticationData
import com.moengage.core.model.authentication.AuthenticationError
import com.moengage.core.model.authentication.ErrorData
import com.moengage.core.model.authentication.JwtError
import com.moengage.core.model.authentication.OnAuthenticationError
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stub.EngagementBackend
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** Jobs C3 (identity, partner), C4 (JWT), C5 (de-initialisation), C6 (in-session attributes) from their entry points. */
@RunWith(RobolectricTestRunner::class)
class EngagementUserJobsTest {

    private val backend = EngagementBackend()
    private val application = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        // De-initialises whatever the test left registered, so no app id carries into the next
        // test.
        SdkInstanceManager.getAllInstances().keys.forEach { SdkInitialiser.deInitialise(application, it) }
        backend.close()
    }

    /**
     * An activity setup and stop moves the app to the foreground and back, which uploads the
     * pending batch. drain waits for the SDK's tasks, and idling the main looper runs the
     * callbacks they post to the main thread.
     */
    private fun background(sdk: SdkInstance) {
        Robolectric.buildActivity(Activity::class.java).setup().stop()
        sdk.drain()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Removal happens asynchronously, so this polls every 10 ms for up to 20 s. If the instance is
     * still there after that, assertNull fails.
     */
    private fun awaitRemoved(appId: String) {
        val until = System.currentTimeMillis() + 20_000
        while (SdkInstanceManager.getSdkInstance(appId) != null && System.currentTimeMillis() < until) Thread.sleep(10)
        assertNull(SdkInstanceManager.getSdkInstance(appId))
    }

    /**
     * The event name is stored under key N; a missing key throws.
     */
    private fun name(event: JsonObject) = event["N"]!!.jsonPrimitive.content

    /**
     * Attributes are compared as strings, so a number 12 matches "12".
     */
    private fun attrs(event: JsonObject) = event["EVENT_ATTRS"]!!.jsonObject.mapValues { it.value.jsonPrimitive.content }

    /** The identifiers of the batch that carried the first event matching [event]. */
    private fun identifiersOf(appId: String, event: (JsonObject) -> Boolean) = backend.batches(appId)
        .first { batch -> batch["viewsInfo"]!!.jsonArray.any { event(it.jsonObject) } }["identifiers"]!!
        .jsonObject.mapValues { it.value.jsonPrimitive.content }

    @Test
    fun c3_identityAliasAttributesAndLogoutReachTheBackend() {
        val appId = "c3-user"
        // uid and u_em are listed as identities in the served config, so both the unique id and
        // the email count as user identities.
        val sdk = backend.startInstance(appId, """{"data_tracking": {"identities": ["uid", "u_em"]}}""")
        val states = mutableListOf<UserState>()
        Notifier.addUserStateObserver(sdk, object : UserStateObserver {
            override fun onStateChange(data: UserStateData) {
                states.add(data.state)
            }
        })
        MoEAnalyticsHelper.setUniqueId(application, "u1", appId)
        MoEAnalyticsHelper.setUserAttribute(application, "USER_ATTRIBUTE_USER_EMAIL", "a@b.c", appId)
        MoEAnalyticsHelper.setUserAttribute(application, "plan", "gold", appId)
        // The alias replaces unique id u1 with u2 and leaves the email as it is.
        MoEAnalyticsHelper.setAlias(application, "u2", appId)
        sdk.drain()
        // After the drain, uid is u2 and the email identity is unchanged.
        assertEquals(mapOf("uid" to "u2", "u_em" to "a@b.c"), CoreInternalHelper.getUserIdentities(application, sdk))

        MoECoreHelper.logoutUser(application, appId)
        sdk.drain()
        // Logout clears both identities and the unique id.
        assertTrue(CoreInternalHelper.getUserIdentities(application, sdk).isEmpty())
        assertNull(CoreInternalHelper.getUserUniqueId(application, sdk))
        // The observer must see the whole sequence, from the first unique id through the alias to
        // the logout, in exactly this order with nothing extra.
        assertEquals(
            listOf(
                UserState.USER_IDENTITY_SET, UserState.USER_UNIQUE_ID_SET, UserState.USER_IDENTITY_UPDATED,
                UserState.USER_UNIQUE_ID_SET, UserState.LOGOUT_STARTED, UserState.LOGOUT_COMPLETED
            ),
            states
        )
        // What was tracked before the alias went out under the old unique id, the logout under the new one.
        assertEquals(mapOf("uid" to "u1", "u_em" to "a@b.c"), identifiersOf(appId) { attrs(it) == mapOf("plan" to "gold") })
        // The MOE_LOGOUT event is found by its name. Both the attribute batch and the logout batch
        // carry the email identity.
        assertEquals(mapOf("uid" to "u2", "u_em" to "a@b.c"), identifiersOf(appId) { name(it) == "MOE_LOGOUT" })
    }

    @Test
    fun c3_partnerIntegrationDrivesItsInstance() {
        val appId = "c3-segment"
        // The instance is not the default and is marked as a Segment partner. The helper calls
        // below that pass null as the app id still reach it, as the event checks show.
        val sdk = backend.startInstance(appId, isDefaultInstance = false) { integrationPartner = IntegrationPartner.SEGMENT }
        val helper = SegmentIntegrationHelper(application)
        // The segment integration type given here reappears in the first batch's meta under
        // integrations.
        helper.initialize(application, null, IntegrationMeta("segment", "1.2"))
        helper.trackAnonymousId("anon-1", null)
        helper.trackEvent("Added To Cart", JSONObject().put("sku", "A-1"), appId)
        // No instance exists for this app id, so this event must not appear among the events
        // checked below.
        helper.trackEvent("Lost", JSONObject(), "unknown-workspace")
        helper.trackUserAttributes(mapOf("plan" to "gold"), null)
        helper.setUniqueId("s1", appId)
        sdk.drain()
        // The account lists no identities: the unique id is kept apart from the identity.
        assertEquals("s1", CoreInternalHelper.getUserUniqueId(application, sdk))
        assertTrue(CoreInternalHelper.getUserIdentities(application, sdk).isEmpty())
        // logout(null) also reaches this instance.
        helper.logout(null)
        sdk.drain()

        val events = backend.trackedEvents(appId)
        assertEquals(mapOf("sku" to "A-1"), attrs(events.single { name(it) == "Added To Cart" }))
        // The anonymous id is sent as the attribute USER_ATTRIBUTE_SEGMENT_ID.
        assertTrue(events.any { attrs(it) == mapOf("USER_ATTRIBUTE_SEGMENT_ID" to "anon-1") })
        assertTrue(events.any { attrs(it) == mapOf("plan" to "gold") })
        assertTrue(events.none { name(it) == "Lost" })
        // The logout batch carries uid s1 in its identifiers, even though the account config lists
        // no identities.
        assertEquals(mapOf("uid" to "s1"), identifiersOf(appId) { name(it) == "MOE_LOGOUT" })
        val integrations = backend.batches(appId).first()["meta"]!!.jsonObject["integrations"]!!.jsonArray
        assertEquals("segment", integrations.single().jsonObject["integrationType"]!!.jsonPrimitive.content)
    }

    @Test
    fun c4_jwtPassedInIsSentRejectedAndDroppedOnUserChange() {
        val appId = "c4-jwt"
        // copy keeps the other network settings that startInstance made, including the domain, and
        // only turns on JWT authorization.
        val sdk = backend.startInstance(appId) {
            networkRequestConfig = networkRequestConfig.copy(networkAuthorizationConfig = NetworkAuthorizationConfig(true))
        }
        val errors = mutableListOf<AuthenticationError>()
        MoECoreHelper.registerAuthenticationListener(object : OnAuthenticationError {
            override fun onError(error: AuthenticationError) {
                errors.add(error)
            }
        }, appId)
        // From here on the backend accepts only t1 for this app, so the first upload, signed with
        // t1, gets through.
        backend.expectToken(appId, "t1")
        MoECoreHelper.passAuthenticationDetails(AuthenticationData.Jwt("t1", "u1"), appId)
        MoEAnalyticsHelper.setUniqueId(application, "u1", appId)
        background(sdk)
        assertEquals(1, backend.batches(appId).size)

        // Once the backend expects t2, the next upload, still carrying t1, is rejected.
        backend.expectToken(appId, "t2")
        MoEAnalyticsHelper.trackEvent(application, "Rejected", Properties(), appId)
        background(sdk)
        val handler = AuthenticationHandler.getInstance(sdk)
        // The rejection reaches the listener exactly once as an INVALID_SIGNATURE JWT error. It
        // also marks the token inactive and counts one failure in the session.
        assertEquals(JwtError.INVALID_SIGNATURE, (errors.single().data as ErrorData.Jwt).code)
        assertFalse(handler.isTokenActive())
        assertEquals(1, handler.getFailureCountInSession())

        // The start registered the handler for app background, which resets the failure count.
        background(sdk)
        assertEquals(0, handler.getFailureCountInSession())
        // Passing t2, the token the backend now expects, lets the next background upload through.
        MoECoreHelper.passAuthenticationDetails(AuthenticationData.Jwt("t2", "u1"), appId)
        background(sdk)
        // The count rises from one to two only with the upload that carries t2.
        assertEquals(2, backend.batches(appId).size)

        // Another user, by unique id or by identification, drops the token.
        MoEAnalyticsHelper.setUniqueId(application, "u2", appId)
        sdk.drain()
        // Setting a different unique id drops the token held for u1.
        assertNull(handler.getTokenData())
        // t3 is issued for u2, and identifying as u3 then drops it as well.
        MoECoreHelper.passAuthenticationDetails(AuthenticationData.Jwt("t3", "u2"), appId)
        MoEAnalyticsHelper.identifyUser(application, "u3", appId)
        sdk.drain()
        assertNull(handler.getTokenData())
    }

    @Test
    fun c5_deInitialiseDetachesCancelsNotifiesAndDrops() {
        val appId = "c5-app"
        val sdk = backend.startInstance(appId)
        // Captured now so the test can check that de-initialisation replaces them for the same
        // SdkInstance.
        val controller = CoreInstanceProvider.getControllerForInstance(sdk)
        val blockers = sdk.getSdkOperationBlockerManager()
        // A blocking queue lets the test thread wait for a notification delivered on another
        // thread.
        val heard = LinkedBlockingQueue<SdkTrackingStateData>()
        Notifier.addSdkTrackingStateObserver(sdk, object : SdkTrackingStateObserver {
            override fun onStateChange(data: SdkTrackingStateData) {
                heard.add(data)
            }
        })
        // Counts app-state callbacks, to show the observer is detached after de-initialisation.
        var appStateChanges = 0
        Notifier.addAppStateObserver(sdk, object : AppStateObserver {
            override fun onStateChange(data: AppStateData) {
                appStateChanges++
            }
        })
        // A 200 ms task queued before deInitialise. queued.count is 0 once the notification
        // arrives, which shows this already-queued task had finished by then.
        val queued = CountDownLatch(1)
        sdk.taskHandler.submitRunnable {
            Thread.sleep(200)
            queued.countDown()
        }

        SdkInitialiser.deInitialise(application, appId)
        // Waits up to 20 s for the tracking-state notification; the !! fails the test if none
        // arrives.
        val data = heard.poll(20, TimeUnit.SECONDS)!!
        assertEquals(SdkTrackingState.SDK_DE_INITIALISED, data.state)
        // The notification's data names the workspace by the app id.
        assertEquals(appId, data.data.getString("workspaceId"))
        assertEquals(0, queued.count)
        awaitRemoved(appId)
        // The same SdkInstance now yields new objects, so the cached controller and blocker
        // manager were discarded.
        assertNotSame(controller, CoreInstanceProvider.getControllerForInstance(sdk))
        assertNotSame(blockers, sdk.getSdkOperationBlockerManager())
        // A foreground and background cycle after de-initialisation must reach no observer.
        Robolectric.buildActivity(Activity::class.java).setup().stop()
        assertEquals(0, appStateChanges)
        val late = CountDownLatch(1)
        // A task submitted to the old handler after de-initialisation must not run within 200 ms.
        sdk.taskHandler.submitRunnable { late.countDown() }
        assertFalse(late.await(200, TimeUnit.MILLISECONDS))

        // An invalid config is de-initialised by the start itself.
        val invalid = InitConfig("c5-invalid").apply {
            networkRequestConfig = NetworkRequestConfig(networkAuthorizationConfig = NetworkAuthorizationConfig(false, true))
        }
        // initialise returns false for this config, and the removal it starts is awaited next.
        assertFalse(SdkInitialiser.initialise(application, invalid))
        awaitRemoved("c5-invalid")
    }

    @Test
    fun c6_inSessionAttributesTurnReturningAfterTheFirstAppOpen() {
        val sdk = backend.startInstance("c6-session")
        // Right after start, before any background, the visit is new and has no campaign source.
        val first = CoreInternalHelper.getInSessionAttributes(application, sdk)
        assertEquals(VisitType.NEW, first.visitType)
        assertNull(first.campaignSource)
        // The time of day depends on the clock, so only the set of allowed values is checked.
        assertTrue(first.timeOfTheDay in setOf("morning", "afternoon", "evening", "night"))
        background(sdk)
        // A single foreground and background cycle turns the next visit into a returning one.
        assertEquals(VisitType.RETURNING, CoreInternalHelper.getInSessionAttributes(application, sdk).visitType)
    }
}
