/*
 * Checks three core rules against SdkInstance objects built directly, without initialising the
 * SDK. App-state observers registered through Notifier are kept per instance, and one observer
 * that throws does not stop the others. SdkOperationBlockerManager sets its blockers from the
 * instance's remote config and user registration settings, and clears one only when it
 * re-evaluates it. FeaturesUsageTracker decides whether usage is due by comparing the last synced
 * version with the current one. Each test uses its own app id, so state held per instance stays
 * separate.
 */
package com.moengage.core.internal

import com.moengage.core.config.UserRegistrationConfig
import com.moengage.core.internal.featureusage.FeaturesUsageTracker
import com.moengage.core.internal.initialisation.InitConfig
import com.moengage.core.internal.model.InstanceMeta
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.initialisation.OperationBlocker
import com.moengage.core.internal.model.remoteconfig.RemoteConfig
import com.moengage.core.internal.notifier.Notifier
import com.moengage.core.internal.notifier.appstate.AppState
import com.moengage.core.internal.notifier.appstate.AppStateData
import com.moengage.core.internal.notifier.appstate.AppStateObserver
import com.moengage.core.internal.state.SdkOperationBlockerManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CoreRulesTest {

    private val context = RuntimeEnvironment.getApplication()

    /**
     * Builds an instance that is neither the default instance nor in a test environment. The
     * config block customises the InitConfig before construction, and remoteConfig defaults to a
     * fresh RemoteConfig.
     */
    private fun instance(appId: String, config: InitConfig.() -> Unit = {}, remoteConfig: RemoteConfig = RemoteConfig()) =
        SdkInstance(InstanceMeta(appId, false, false), InitConfig(appId).apply(config), remoteConfig)

    /**
     * Records each notification as "name:state" in a shared list, which shows both the order of
     * calls and which instance was notified. With fail set, the observer throws before it records
     * anything, so it never appears in the list.
     */
    private class Recorder(val states: MutableList<String>, val name: String, val fail: Boolean = false) : AppStateObserver {
        override fun onStateChange(data: AppStateData) {
            if (fail) error("observer failure")
            states.add("$name:${data.state}")
        }
    }

    @Test
    fun notifierKeepsObserversPerInstanceAndIsolatesFailures() {
        val first = instance("rules-a")
        val second = instance("rules-b")
        val states = mutableListOf<String>()
        // The failing observer is added first, so the expected list shows that its exception does
        // not stop the later observer on the same instance.
        Notifier.addAppStateObserver(first, Recorder(states, "failing", fail = true))
        Notifier.addAppStateObserver(first, Recorder(states, "a"))
        Notifier.addAppStateObserver(second, Recorder(states, "b"))
        Notifier.onAppForeground(first)
        Notifier.onAppBackground(second)
        // There is exactly one entry per instance. The foreground event reaches only first's
        // observers and the background event reaches only second's.
        assertEquals(listOf("a:${AppState.ON_FOREGROUND}", "b:${AppState.ON_BACKGROUND}"), states)
    }

    @Test
    fun blockersFollowRemoteConfigAndRegistration() {
        // With appEnabled = false, the manager starts with ACCOUNT_SUSPENDED set, and that blocker
        // alone makes it non-operational.
        val suspended = instance("rules-suspended", remoteConfig = RemoteConfig(appEnabled = false))
        val manager = SdkOperationBlockerManager(suspended)
        assertTrue(manager.isBlockedBy(OperationBlocker.ACCOUNT_SUSPENDED))
        assertFalse(manager.isOperational)
        // Replacing the remote config does not change the manager by itself. The blocker is
        // cleared only when the manager re-evaluates that blocker.
        suspended.remoteConfig = RemoteConfig(appEnabled = true)
        manager.evaluateAndUpdateInstanceStateBlocker(context, OperationBlocker.ACCOUNT_SUSPENDED)
        assertTrue(manager.isOperational)

        // With UserRegistrationConfig(true), the manager starts blocked by
        // USER_STATE_CONTEXT_INVALID. Re-evaluating all blockers for this fresh instance leaves it
        // blocked.
        val unregistered = instance("rules-registration", { userRegistrationConfig = UserRegistrationConfig(true) })
        val registrationManager = SdkOperationBlockerManager(unregistered)
        assertTrue(registrationManager.isBlockedBy(OperationBlocker.USER_STATE_CONTEXT_INVALID))
        registrationManager.evaluateAndUpdateInstanceStateBlockers(context)
        assertFalse(registrationManager.isOperational)
    }

    @Test
    fun featureUsageIsSentOncePerSdkVersion() {
        val tracker = FeaturesUsageTracker.getInstance(context, instance("rules-usage"))
        // Usage is due only when the stored sync version is behind the current one: 1 against 2
        // tracks, but 2 against 2 does not.
        assertTrue(tracker.shouldTrackFeatureUsage(lastSyncVersion = 1, currentVersion = 2))
        assertFalse(tracker.shouldTrackFeatureUsage(lastSyncVersion = 2, currentVersion = 2))
    }
}
