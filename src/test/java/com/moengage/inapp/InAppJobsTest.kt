/*
 * Runs the in-app module through app lifecycle events and checks what reaches the backend and what
 * the module stores. Each test sets the meta the backend will answer with, starts an instance, and
 * triggers it with a foreground, a link, an identity change, a logout or a de-initialisation. It
 * then drains the instance's queued work and reads the backend's recorded meta requests and
 * frequency-data posts, or the module's repository and handlers. The backend and the work database
 * are shared by all tests, so tearDown de-initialises every instance and closes both before the
 * next test.
 */
package com.moengage.inapp

import com.moengage.core.deInitialiseAndWait
import com.moengage.core.startInstance
import com.moengage.core.drain
import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.work.testing.WorkManagerTestInitHelper
import com.moengage.core.MoECoreHelper
import com.moengage.core.SdkInitialiser
import com.moengage.core.analytics.MoEAnalyticsHelper
import com.moengage.core.internal.CoreInternalHelper
import com.moengage.core.internal.SdkInstanceManager
import com.moengage.core.internal.data.userattributes.UserIdentityHandler
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.notifier.Notifier
import com.moengage.core.internal.notifier.appstate.AppState
import com.moengage.core.internal.notifier.appstate.AppStateData
import com.moengage.core.internal.notifier.appstate.AppStateObserver
import com.moengage.core.internal.utils.coreRepository
import com.moengage.inapp.internal.InAppInstanceProvider
import com.moengage.inapp.internal.model.frequencycapping.DeviceLevelFrequencyData
import com.moengage.inapp.internal.model.frequencycapping.FrequencyData
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import stub.EngagementBackend
import stub.addInAppRoutes
import stub.inApp
import stub.setInAppMeta
import java.util.concurrent.RejectedExecutionException

/** Job I1: the in-app module's handlers, from the initialiser's registration of its state observer. */
@RunWith(RobolectricTestRunner::class)
class InAppJobsTest {

    /**
     * The backend answers the in-app routes and keeps, per app id, each meta request and each
     * frequency-data post it received; tests read these back through inApp(appId).
     */
    private val backend = EngagementBackend().apply { addInAppRoutes() }
    private val application = RuntimeEnvironment.getApplication()

    /**
     * A fragment, not a whole object: it begins with its key, so it is spliced into a meta body
     * after a comma. It sets an all-campaigns rule of at most three per one day.
     */
    private val fcSettings = """"fc_settings": {"a_c": {"max": 3, "unit": "day", "period": 1}}"""

    @Before
    fun setUp() {
        // Puts WorkManager in test mode before any instance starts, so work the SDK enqueues runs
        // against the test database.
        WorkManagerTestInitHelper.initializeTestWorkManager(application)
    }

    @After
    fun tearDown() {
        // Each instance is de-initialised so the next test starts with no registered instance and
        // no observers left over from this one.
        SdkInstanceManager.getAllInstances().keys.forEach { SdkInitialiser.deInitialise(application, it) }
        WorkManagerTestInitHelper.closeWorkDatabase()
        backend.close()
    }

    private fun start(appId: String, meta: String): SdkInstance {
        // The meta is set before the instance starts, so the first sync already gets it. That sync
        // happens on the first foreground.
        backend.setInAppMeta(appId, meta)
        return backend.startInstance(appId)
    }

    /**
     * Lists the campaigns the repository stored from the last meta, as their campaign_id values
     * and in the meta's order.
     */
    private fun campaignIds(sdk: SdkInstance) =
        InAppInstanceProvider.getRepositoryForInstance(application, sdk).campaigns.map { it.id() }

    /**
     * getValue throws when campaign_id is missing, so the test fails there instead of getting a
     * null.
     */
    private fun JsonObject.id() = getValue("campaign_id").jsonPrimitive.content

    private fun storeFrequencyData(sdk: SdkInstance, userData: Map<String, FrequencyData>) {
        // The current user's id keys their counts. The second entry belongs to another user, so
        // tests can check that only the current user's counts are sent.
        val userId = sdk.coreRepository(application).getCurrentUserId()
        InAppInstanceProvider.getRepositoryForInstance(application, sdk).storeFrequencyCappingDeviceLevelData(
            DeviceLevelFrequencyData(1, mapOf(userId to userData, "another-user" to mapOf("0" to FrequencyData(5))))
        )
    }

    @Test
    fun foregroundSyncsAndStoresTheMetaOncePerInterval() {
        val appId = "inapp-foreground"
        val sdk = start(
            appId,
            """{"campaigns": [{"campaign_id": "welcome"}, {"campaign_id": "cart", "trigger": {"event": "Added To Cart"}},
               {"campaign_id": "gone", "expiry_time": 1}], "sync_interval": 3600, "min_delay_btw_inapps": 60}"""
        )
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        sdk.drain()

        // "gone" has an expiry_time of 1, which has already passed, so it is dropped and only
        // welcome and cart are stored.
        assertEquals(listOf("welcome", "cart"), campaignIds(sdk))
        assertEquals(3600, InAppInstanceProvider.getRepositoryForInstance(application, sdk).getApiSyncInterval())
        // Only cart has a trigger event, so only it reaches the triggered handler; welcome stays
        // out.
        assertEquals(
            listOf("cart"),
            InAppInstanceProvider.getTriggeredInAppHandlerInstance(application, sdk).triggeredCampaigns.map { it.id() }
        )
        val request = backend.inApp(appId).metaRequests.single()
        // The meta request names the user by query_params.unique_id and carries the session
        // attributes. The launch intent has no link, so the session has no campaign source.
        assertEquals(sdk.coreRepository(application).getCurrentUserId(), request.getValue("query_params").jsonObject["unique_id"]!!.jsonPrimitive.content)
        assertTrue("user_session_attributes" in request)
        assertNull(CoreInternalHelper.getInSessionAttributes(application, sdk).campaignSource)

        // Stopping and starting the activity is a second foreground. It comes inside the
        // 3600-second interval after a successful sync, so the request count stays at one.
        activity.stop()
        activity.start()
        sdk.drain()
        assertEquals(1, backend.inApp(appId).metaRequests.size)
    }

    @Test
    fun sessionOpenedFromALinkCarriesItsUtmSourceIntoTheMetaRequest() {
        val sdk = start("inapp-source", """{"campaigns": [], "min_delay_btw_inapps": 60}""")
        // The VIEW intent's URI carries utm_source=newsletter, which becomes the session's
        // campaign source.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example/sale?utm_source=newsletter"))
        Robolectric.buildActivity(Activity::class.java, link).setup()
        sdk.drain()

        assertEquals("newsletter", CoreInternalHelper.getInSessionAttributes(application, sdk).campaignSource)
        // The same value reaches the backend under user_session_attributes.campaignSource in the
        // only meta request.
        val attributes = backend.inApp("inapp-source").metaRequests.single().getValue("user_session_attributes").jsonObject
        assertEquals("newsletter", attributes["campaignSource"]!!.jsonPrimitive.content)
    }

    @Test
    fun identityChangeSyncsAtOnceForTheNewIdentity() {
        val appId = "inapp-identity"
        val sdk = start(appId, """{"campaigns": [], "sync_interval": 3600, "min_delay_btw_inapps": 60}""")
        Robolectric.buildActivity(Activity::class.java).setup()
        sdk.drain()
        // The meta is changed after the first sync, so the stored campaigns can only show
        // member-offer if a second sync ran.
        backend.setInAppMeta(appId, """{"campaigns": [{"campaign_id": "member-offer"}], "min_delay_btw_inapps": 60}""")

        // Identifying the user changes the uid. The 3600-second interval is not over, so the
        // second request shows the sync came from the change and not from time.
        MoEAnalyticsHelper.identifyUser(application, "user-7", appId)
        sdk.drain()

        val requests = backend.inApp(appId).metaRequests
        assertEquals(2, requests.size)
        assertEquals("user-7", requests[1].getValue("identifiers").jsonObject["user_identities"]!!.jsonObject["uid"]!!.jsonPrimitive.content)
        assertEquals(listOf("member-offer"), campaignIds(sdk))
    }

    @Test
    fun identityChangedBackToTheSyncedOneSyncsAgain() {
        val appId = "inapp-identity-back"
        val sdk = start(appId, """{"campaigns": [], "sync_interval": 3600, "min_delay_btw_inapps": 60}""")
        val (a, b) = mapOf("email" to "a@shop.example") to mapOf("email" to "b@shop.example")
        // a is stored before the first foreground, so the first sync already carries it.
        sdk.coreRepository(application).storeUserIdentity(a)
        Robolectric.buildActivity(Activity::class.java).setup()
        sdk.drain()

        // Each change is compared with the identities of the last sync. b differs from a, and then
        // a differs from b, so both trigger a sync even though the end state equals the start.
        UserIdentityHandler(sdk).updateIdentity(application, b)
        UserIdentityHandler(sdk).updateIdentity(application, a)
        sdk.drain()

        val synced = backend.inApp(appId).metaRequests.map { it.getValue("identifiers").jsonObject["user_identities"] }
        // The maps are encoded to JSON so they compare with the user_identities objects taken from
        // the three requests: a, b, a.
        assertEquals(listOf(a, b, a).map { Json.encodeToJsonElement(it) }, synced)
    }

    @Test
    fun logoutSendsTheUsersFrequencyDataClearsAndSyncsForTheNewUser() {
        val appId = "inapp-logout"
        val sdk = start(appId, """{"campaigns": [{"campaign_id": "for-user"}], "sync_interval": 3600, "min_delay_btw_inapps": 60, $fcSettings}""")
        Robolectric.buildActivity(Activity::class.java).setup()
        sdk.drain()
        val userId = sdk.coreRepository(application).getCurrentUserId()
        // The counts are stored after the first sync, under key "0" with allCampaigns = 2. The
        // post shows them as "a_c": 2.
        storeFrequencyData(sdk, mapOf("0" to FrequencyData(allCampaigns = 2)))
        backend.setInAppMeta(appId, """{"campaigns": [{"campaign_id": "for-guest"}], "min_delay_btw_inapps": 60}""")

        // Logout posts the frequency data under the old user's unique id, then syncs the meta for
        // the new user.
        MoECoreHelper.logoutUser(application, appId)
        sdk.drain()

        val sent = backend.inApp(appId).frequencyData.single()
        assertEquals(userId, sent.getValue("query_params").jsonObject["unique_id"]!!.jsonPrimitive.content)
        // Only the logged-out user's counts are sent; the another-user entry written by
        // storeFrequencyData is absent.
        assertEquals(Json.parseToJsonElement("""{"0": {"a_c": 2}}"""), sent["frequency_data"])
        val requests = backend.inApp(appId).metaRequests
        assertEquals(2, requests.size)
        // The second meta request carries a different unique_id, and the guest meta replaces the
        // stored campaigns.
        assertNotEquals(userId, requests[1].getValue("query_params").jsonObject["unique_id"]!!.jsonPrimitive.content)
        assertEquals(listOf("for-guest"), campaignIds(sdk))
    }

    @Test
    fun deInitialisationDropsTheInstancesInAppObjects() {
        val appId = "inapp-deinit"
        val sdk = start(appId, """{"campaigns": [], "min_delay_btw_inapps": 60}""")
        // Taken before de-initialisation so it can be compared with what the provider returns
        // afterwards.
        val controller = InAppInstanceProvider.getControllerForInstance(sdk)

        deInitialiseAndWait(appId)

        // After de-initialisation the provider returns a different controller for the same
        // instance.
        assertNotSame(controller, InAppInstanceProvider.getControllerForInstance(sdk))
    }

    @Test
    fun instanceReInitialisedBesideAnotherSyncsItsOwnMetaAndItsOldObserversHearNothing() {
        val other = start("inapp-other", """{"campaigns": [{"campaign_id": "other-offer"}], "min_delay_btw_inapps": 60}""")
        // This instance is not the default, so it runs beside other. It is never foregrounded
        // before it is de-initialised, so it never syncs.
        val first = backend.startInstance("inapp-again", isDefaultInstance = false)
        val heard = mutableListOf<AppState>()
        // The observer is registered on the first start of the instance. It must hear nothing, not
        // even the foreground after the instance is started again.
        Notifier.addAppStateObserver(first, object : AppStateObserver {
            override fun onStateChange(data: AppStateData) {
                heard.add(data.state)
            }
        })
        deInitialiseAndWait("inapp-again")

        // New meta is set between the two starts, so the stored campaigns show which sync ran.
        backend.setInAppMeta("inapp-again", """{"campaigns": [{"campaign_id": "new-offer"}], "min_delay_btw_inapps": 60}""")
        val again = backend.startInstance("inapp-again", isDefaultInstance = false)
        Robolectric.buildActivity(Activity::class.java).setup()
        // Both instances are drained because the one foreground reaches both of them.
        again.drain()
        other.drain()

        // A single request means the restarted instance's sync is the only one made for this app
        // id.
        assertEquals(1, backend.inApp("inapp-again").metaRequests.size)
        assertEquals(listOf("new-offer"), campaignIds(again))
        assertTrue(heard.isEmpty())
        assertEquals(listOf("other-offer"), campaignIds(other))
        // A Java executor throws RejectedExecutionException when it is given work after shutdown.
        // No such entry in the log means no job was handed to a shut-down executor.
        assertTrue(ShadowLog.getLogs().none { it.throwable is RejectedExecutionException })
    }

    @Test
    fun workerScheduledAfterTheSyncPostsTheUsersFrequencyDataOfThisSession() {
        val appId = "inapp-worker"
        val sdk = start(appId, """{"campaigns": [], "min_delay_btw_inapps": 60, $fcSettings}""")
        // "0" holds one all-campaigns count and one custom-event count; "8" and "x" hold counts
        // under other keys.
        storeFrequencyData(sdk, mapOf("0" to FrequencyData(allCampaigns = 1, customEvent = 1), "8" to FrequencyData(1), "x" to FrequencyData(9)))

        Robolectric.buildActivity(Activity::class.java).setup()
        sdk.drain()

        // The foreground started a new session, which reset the last-session window ("8").
        val sent = backend.inApp(appId).frequencyData.single()
        // Only "0" is sent, with a_c and c_e; "x" is left out as well as "8".
        assertEquals(
            Json.parseToJsonElement("""{"0": {"a_c": 1, "c_e": 1}}"""),
            sent["frequency_data"]
        )
    }
}
