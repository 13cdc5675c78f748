/*
 * Runs the engagement SDK's main public calls in order against the local backend and prints what
 * results. The backend is seeded with a remote config, campaign and in-app routes, and in-app meta
 * holding one campaign. The instance is initialised with only its domain overridden. The activity
 * is then launched with a view intent that carries a link, a user is identified, and an event and
 * an experience are tracked. drain runs before each state read, and stopping the activity sends
 * the app to the background so queued data reaches the backend.
 */
package com.moengage.core

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.moengage.campaigns.personalize.MoEPersonalizeHelper
import com.moengage.core.analytics.MoEAnalyticsHelper
import com.moengage.core.config.DomainConfig
import com.moengage.core.config.NetworkRequestConfig
import com.moengage.core.internal.CoreInternalHelper
import com.moengage.core.internal.SdkInstanceManager
import com.moengage.core.internal.initialisation.InitConfig
import com.moengage.inapp.internal.InAppInstanceProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stub.EngagementBackend
import stub.addCampaignRoutes
import stub.universalLinkClicks
import stub.addInAppRoutes
import stub.setInAppMeta
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The host app's part for the engagement SDK: initialise an instance against the local backend
 * stand-in, open a universal link, identify a user, track an event and an experience, send the app to
 * the background, log the user out, and print the in-app meta synced on foreground and what the
 * backend received.
 */
@RunWith(RobolectricTestRunner::class)
class EngagementExample {

    @Test
    fun run() {
        EngagementBackend().use { backend ->
            val appId = "example-app"
            backend.setConfig(appId, """{"sync_interval": 3600}""")
            backend.addCampaignRoutes()
            backend.addInAppRoutes()
            // This sync_interval of 900 belongs to the in-app meta and is separate from the 3600
            // in the remote config above.
            backend.setInAppMeta(appId, """{"campaigns": [{"campaign_id": "welcome"}], "sync_interval": 900, "min_delay_btw_inapps": 60}""")
            val application = RuntimeEnvironment.getApplication()
            val initConfig = InitConfig(appId).apply {
                networkRequestConfig = NetworkRequestConfig(domainConfig = DomainConfig(backend.domain))
            }
            println("initialised: ${SdkInitialiser.initialise(application, initConfig)}")
            val sdk = SdkInstanceManager.getSdkInstance(appId)!!

            // Launching the activity with this ACTION_VIEW intent is how the SDK sees the opened
            // link; the backend's record of universal link clicks is printed at the end.
            val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example/sale?moeq=spring-sale"))
            val activity = Robolectric.buildActivity(Activity::class.java, link).setup()
            MoEAnalyticsHelper.identifyUser(application, "user-1", appId)
            MoEAnalyticsHelper.trackEvent(application, "Viewed Product", Properties().addAttribute("sku", "A-1"), appId)
            MoEPersonalizeHelper.experienceShown(application, mapOf("cid" to "c-1", "experience" to "Home banner"))
            // Each of the two rounds waits up to 20 s for a marker runnable on the instance's task
            // handler, so that earlier work and the work it queues can run; the await result is
            // ignored. Unlike the cards example, this does not idle the main looper.
            val drain = {
                repeat(2) {
                    val latch = CountDownLatch(1)
                    sdk.taskHandler.submitRunnable { latch.countDown() }
                    latch.await(20, TimeUnit.SECONDS)
                }
            }
            drain()
            // Backgrounding uploads the tracked data. The in-app meta printed below was synced
            // earlier, when the activity brought the app to the foreground.
            activity.stop()
            drain()
            println("remote config: ${sdk.remoteConfig}")
            val inApp = InAppInstanceProvider.getRepositoryForInstance(application, sdk)
            println("in-app meta synced on foreground: campaigns ${inApp.campaigns}, sync interval ${inApp.getApiSyncInterval()} s")
            println("user identities: ${CoreInternalHelper.getUserIdentities(application, sdk)}")
            // Logout runs on the task handler, so drain must run before the identities are read
            // again.
            MoECoreHelper.logoutUser(application, appId)
            drain()
            println("user identities after logout: ${CoreInternalHelper.getUserIdentities(application, sdk)}")
            backend.trackedEvents(appId).forEach { println("backend received event: $it") }
            backend.universalLinkClicks(appId).received.forEach { println("backend received universal link click: $it") }
            // De-initialising inside use removes the instance before the backend closes.
            SdkInitialiser.deInitialise(application, appId)
        }
    }
}
