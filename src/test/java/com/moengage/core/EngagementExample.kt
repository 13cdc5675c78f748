package com.moengage.core

import android.app.Activity
import com.moengage.core.analytics.MoEAnalyticsHelper
import com.moengage.core.config.DomainConfig
import com.moengage.core.config.NetworkRequestConfig
import com.moengage.core.internal.SdkInstanceManager
import com.moengage.core.internal.initialisation.InitConfig
import com.moengage.inapp.internal.InAppInstanceProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stub.EngagementBackend
import stub.addInAppRoutes
import stub.setInAppMeta
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The host app's part for the engagement SDK: initialise an instance against the local backend
 * stand-in, track an event, send the app to the background, and print what the backend received
 * and the in-app meta synced when the app came to the foreground.
 */
@RunWith(RobolectricTestRunner::class)
class EngagementExample {

    @Test
    fun run() {
        EngagementBackend().use { backend ->
            val appId = "example-app"
            backend.setConfig(appId, """{"sync_interval": 3600}""")
            backend.addInAppRoutes()
            backend.setInAppMeta(appId, """{"campaigns": [{"campaign_id": "welcome"}], "sync_interval": 900, "min_delay_btw_inapps": 60}""")
            val application = RuntimeEnvironment.getApplication()
            val initConfig = InitConfig(appId).apply {
                networkRequestConfig = NetworkRequestConfig(domainConfig = DomainConfig(backend.domain))
            }
            println("initialised: ${SdkInitialiser.initialise(application, initConfig)}")
            val sdk = SdkInstanceManager.getSdkInstance(appId)!!

            val activity = Robolectric.buildActivity(Activity::class.java).setup()
            MoEAnalyticsHelper.trackEvent(application, "Viewed Product", Properties().addAttribute("sku", "A-1"), appId)
            activity.stop()

            repeat(2) {
                val latch = CountDownLatch(1)
                sdk.taskHandler.submitRunnable { latch.countDown() }
                latch.await(20, TimeUnit.SECONDS)
            }
            println("remote config: ${sdk.remoteConfig}")
            val inApp = InAppInstanceProvider.getRepositoryForInstance(application, sdk)
            println("in-app meta synced on foreground: campaigns ${inApp.campaigns}, sync interval ${inApp.getApiSyncInterval()} s")
            backend.trackedEvents(appId).forEach { println("backend received event: $it") }
            SdkInitialiser.deInitialise(application, appId)
        }
    }
}
