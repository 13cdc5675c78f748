/*
 * Checks instance start and the event pipeline against a fresh local backend for each test.
 * startInstance serves the given remote config and starts the instance. An activity's setup and
 * stop drive foreground and background, and drain waits for the instance's queued work. tearDown
 * de-initialises every instance still registered before closing the backend, so no app id carries
 * into the next test.
 */
package com.moengage.core

import android.app.Activity
import com.moengage.core.analytics.MoEAnalyticsHelper
import com.moengage.core.internal.SdkInstanceManager
import com.moengage.core.internal.initialisation.InitConfig
import com.moengage.core.internal.notifier.Notifier
import com.moengage.core.internal.notifier.appstate.AppState
import com.moengage.core.internal.notifier.appstate.AppStateData
import com.moengage.core.internal.notifier.appstate.AppStateObserver
import com.moengage.core.internal.state.isAccountActive
import com.moengage.core.internal.state.isOperational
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

/** Jobs C1 (start, lifecycle, remote config, blockers) and C2 (events reach the backend). */
@RunWith(RobolectricTestRunner::class)
class EngagementCoreTest {

    /**
     * JUnit creates one test-class object per test method, so each test gets its own backend.
     */
    private val backend = EngagementBackend()
    private val application = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        SdkInstanceManager.getAllInstances().keys.forEach { SdkInitialiser.deInitialise(application, it) }
        backend.close()
    }

    @Test
    fun c1_startFollowsRemoteConfigAndLifecycle() {
        val sdk = backend.startInstance("c1-app", """{"sync_interval": 60, "data_tracking": {"identities": ["uid"]}}""")
        // The sync_interval of 60 in the served config appears as remoteConfig.syncInterval.
        assertEquals(60L, sdk.remoteConfig.syncInterval)
        assertTrue(sdk.isOperational())
        // A second initialise with the same app id returns false while the instance is live.
        assertFalse(SdkInitialiser.initialise(application, InitConfig("c1-app")))

        val states = mutableListOf<AppState>()
        Notifier.addAppStateObserver(sdk, object : AppStateObserver {
            override fun onStateChange(data: AppStateData) {
                states.add(data.state)
            }
        })
        // One activity setup and stop must produce exactly a foreground notification followed by a
        // background one.
        Robolectric.buildActivity(Activity::class.java).setup().stop()
        assertEquals(listOf(AppState.ON_FOREGROUND, AppState.ON_BACKGROUND), states)
    }

    @Test
    fun c1_suspendedAccountBlocksTracking() {
        // app_enabled false marks the account inactive, which also makes the instance
        // non-operational.
        val sdk = backend.startInstance("c1-suspended", """{"app_enabled": false}""")
        assertFalse(sdk.isAccountActive())
        assertFalse(sdk.isOperational())
        MoEAnalyticsHelper.trackEvent(application, "Dropped", Properties(), "c1-suspended")
        sdk.drain()
        Robolectric.buildActivity(Activity::class.java).setup().stop()
        sdk.drain()
        // For the suspended account, neither the tracked event nor a background, which otherwise
        // triggers the upload, sends anything.
        assertTrue(backend.trackedEvents("c1-suspended").isEmpty())
    }

    @Test
    fun c2_trackedEventReachesBackendInBatchOnBackground() {
        val sdk = backend.startInstance("c2-app", "{}")
        MoEAnalyticsHelper.trackEvent(application, "Purchased", Properties().addAttribute("amount", 12), "c2-app")
        sdk.drain()
        // Nothing is sent while the app stays in the foreground.
        assertTrue(backend.trackedEvents("c2-app").isEmpty())

        Robolectric.buildActivity(Activity::class.java).setup().stop()
        sdk.drain()
        val event = backend.trackedEvents("c2-app").single { it["N"]!!.jsonPrimitive.content == "Purchased" }
        // The integer attribute 12 arrives with the primitive content "12".
        assertEquals("12", event["EVENT_ATTRS"]!!.jsonObject["amount"]!!.jsonPrimitive.content)
        val meta = backend.batches("c2-app").first()["meta"]!!.jsonObject
        // The first batch's meta carries APP_BACKGROUND under t_p and code as
        // initialisationConfigSource.
        assertEquals("APP_BACKGROUND", meta["t_p"]!!.jsonPrimitive.content)
        assertEquals("code", meta["featuresUsage"]!!.jsonObject["initialisationConfigSource"]!!.jsonPrimitive.content)
    }
}
