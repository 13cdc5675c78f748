package com.moengage.core

import com.moengage.core.config.DomainConfig
import com.moengage.core.config.NetworkRequestConfig
import com.moengage.core.internal.SdkInstanceManager
import com.moengage.core.internal.initialisation.InitConfig
import com.moengage.core.internal.model.SdkInstance
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import stub.EngagementBackend
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Starts an instance of [appId] against this backend stand-in and waits for its start-up work. */
fun EngagementBackend.startInstance(
    appId: String,
    config: String = "{}",
    isDefaultInstance: Boolean = true,
    setup: InitConfig.() -> Unit = {}
): SdkInstance {
    // Registered before initialising, so the config for this app id is already in place when the
    // instance starts.
    setConfig(appId, config)
    val initConfig = InitConfig(appId).apply {
        // Points the instance's requests at this backend's domain.
        networkRequestConfig = NetworkRequestConfig(domainConfig = DomainConfig(domain))
        setup()
    }
    assertTrue(SdkInitialiser.initialise(RuntimeEnvironment.getApplication(), initConfig, isDefaultInstance))
    return SdkInstanceManager.getSdkInstance(appId)!!.also { it.drain() }
}

/** Waits until the instance's worker has run what was queued, and the work that work queued. */
fun SdkInstance.drain() = repeat(3) {
    // Each round queues a marker behind the queued work and waits for it. Three rounds also cover
    // work queued by that work, two levels deep.
    val latch = CountDownLatch(1)
    taskHandler.submitRunnable { latch.countDown() }
    assertTrue(latch.await(20, TimeUnit.SECONDS))
}

/** De-initialises the instance of [appId] and waits until it is gone from the instance manager. */
fun deInitialiseAndWait(appId: String) {
    SdkInitialiser.deInitialise(RuntimeEnvironment.getApplication(), appId)
    // Polls every 20 ms for up to 20 s. After the deadline it returns even if the instance is
    // still registered.
    val deadline = System.currentTimeMillis() + 20_000
    while (SdkInstanceManager.getSdkInstance(appId) != null && System.currentTimeMillis() < deadline) Thread.sleep(20)
}
