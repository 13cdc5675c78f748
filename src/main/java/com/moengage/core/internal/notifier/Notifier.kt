/*
 * Routes SDK happenings (tracked events and user attributes, user-state changes, app foreground
 * and background, and SDK tracking-state changes) to per-instance notifiers that pass them on to
 * registered observers. Each of the four kinds has at most one notifier per instanceId, created
 * lazily by whichever call first needs it. The public add and remove methods and the internal on
 * and notify methods all fetch the notifier through the same getter, so an observer hears only
 * calls made for the instance it registered with. Once removeInstance() or
 * clearAllCachedInstances() drops a notifier, the next call for that instance builds a new one
 * with no observers.
 */
package com.moengage.core.internal.notifier

import com.moengage.core.internal.model.Attribute
import com.moengage.core.internal.model.Event
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.analytics.UserSession
import com.moengage.core.internal.notifier.action.ActionNotifier
import com.moengage.core.internal.notifier.action.ActionObserver
import com.moengage.core.internal.notifier.appstate.AppStateNotifier
import com.moengage.core.internal.notifier.appstate.AppStateObserver
import com.moengage.core.internal.notifier.state.SdkTrackingStateNotifier
import com.moengage.core.internal.notifier.state.SdkTrackingStateObserver
import com.moengage.core.internal.notifier.state.UserStateNotifier
import com.moengage.core.internal.notifier.state.UserStateObserver
import com.moengage.core.model.SdkState
import java.util.concurrent.ConcurrentHashMap

/**
 * A single object holds these maps for the whole process, so instances are kept apart only by the
 * instanceId key.
 */
object Notifier {
    /**
     * Prefix for every log line written here, marking it as coming from this notifier.
     */
    private const val TAG = "Core_Notifier"

    /**
     * Each map is keyed by instanceId, so observers registered for one SDK instance only hear
     * about that instance. An instance's entries are removed when it is de-initialised
     * (removeInstance()), and every entry by clearAllCachedInstances(). The maps are concurrent,
     * so the lookups' unlocked reads are safe beside a write made under the lock.
     */
    private val actionNotifiers = ConcurrentHashMap<String, ActionNotifier>()
    private val userStateNotifiers = ConcurrentHashMap<String, UserStateNotifier>()
    private val appStateNotifiers = ConcurrentHashMap<String, AppStateNotifier>()
    private val sdkTrackingStateNotifiers = ConcurrentHashMap<String, SdkTrackingStateNotifier>()

    /**
     * Gets or creates the action notifier by double-checked lookup: the first read takes no lock,
     * and only a miss takes the map's lock.
     */
    private fun getActionNotifierForInstance(sdkInstance: SdkInstance): ActionNotifier {
        // synchronized is inline, so the return inside its block returns straight from this
        // function with the value found or created.
        return actionNotifiers[sdkInstance.instanceMeta.instanceId] ?: synchronized(actionNotifiers) {
            // The second read under the lock is needed because another thread may have stored a
            // notifier after the first read. Without it, two notifiers could be built and one
            // would overwrite the other, losing any observers already added to the first.
            return actionNotifiers[sdkInstance.instanceMeta.instanceId]
                ?: ActionNotifier(sdkInstance).also {
                    actionNotifiers[sdkInstance.instanceMeta.instanceId] = it
                }
        }
    }

    /**
     * Same get-or-create pattern as above, applied to the user-state notifiers.
     */
    private fun getStateNotifierForInstance(sdkInstance: SdkInstance): UserStateNotifier {
        return userStateNotifiers[sdkInstance.instanceMeta.instanceId] ?: synchronized(userStateNotifiers) {
            return userStateNotifiers[sdkInstance.instanceMeta.instanceId]
                ?: UserStateNotifier(sdkInstance).also {
                    userStateNotifiers[sdkInstance.instanceMeta.instanceId] = it
                }
        }
    }

    /**
     * Registering creates the instance's notifier if none exists yet.
     */
    fun addActionObserver(sdkInstance: SdkInstance, observer: ActionObserver) {
        getActionNotifierForInstance(sdkInstance).addObserver(observer)
    }

    /**
     * When no notifier exists, this creates an empty one and then has nothing to remove.
     */
    fun removeActionObserver(sdkInstance: SdkInstance, observer: ActionObserver) {
        getActionNotifierForInstance(sdkInstance).removeObserver(observer)
    }

    /**
     * Logs the event, then passes it to the instance's action notifier.
     */
    internal fun onEventTracked(sdkInstance: SdkInstance, event: Event) {
        sdkInstance.logger.log { "$TAG onEventTracked() : Even: $event" }
        getActionNotifierForInstance(sdkInstance).onEventTracked(event)
    }

    internal fun onUserAttributeTracked(sdkInstance: SdkInstance, attribute: Attribute) {
        sdkInstance.logger.log { "$TAG onUserAttributeTracked() : $attribute" }
        getActionNotifierForInstance(sdkInstance).onUserAttributeTracked(attribute)
    }

    /**
     * Paired with removeStateObserver() below; both use the same user-state notifier.
     */
    fun addUserStateObserver(sdkInstance: SdkInstance, observer: UserStateObserver) {
        getStateNotifierForInstance(sdkInstance).addObserver(observer)
    }

    fun removeStateObserver(sdkInstance: SdkInstance, observer: UserStateObserver) {
        getStateNotifierForInstance(sdkInstance).removeObserver(observer)
    }

    /**
     * The isForcedLogout flag is passed on unchanged, here and in onLogoutCompleted().
     */
    internal fun onLogoutStarted(sdkInstance: SdkInstance, isForcedLogout: Boolean) {
        sdkInstance.logger.log { "$TAG onLogoutStarted() : " }
        getStateNotifierForInstance(sdkInstance).onLogoutStarted(isForcedLogout)
    }

    internal fun onLogoutCompleted(sdkInstance: SdkInstance, isForcedLogout: Boolean) {
        sdkInstance.logger.log { "$TAG onLogoutCompleted() : " }
        getStateNotifierForInstance(sdkInstance).onLogoutCompleted(isForcedLogout)
    }

    internal fun onUserDeleted(sdkInstance: SdkInstance) {
        sdkInstance.logger.log { "$TAG onUserDeleted() : " }
        getStateNotifierForInstance(sdkInstance).onUserDeletion()
    }

    internal fun onUserRegistered(sdkInstance: SdkInstance) {
        sdkInstance.logger.log { "$TAG onUserRegistered() : " }
        getStateNotifierForInstance(sdkInstance).onUserRegistered()
    }

    internal fun onUserUnRegistered(sdkInstance: SdkInstance) {
        sdkInstance.logger.log { "$TAG onUserUnRegistered() : " }
        getStateNotifierForInstance(sdkInstance).onUserUnRegistered()
    }

    internal fun onSessionChanged(sdkInstance: SdkInstance, session: UserSession) {
        sdkInstance.logger.log { "$TAG onSessionChanged() : Session: $session" }
        getStateNotifierForInstance(sdkInstance).onSessionChanged(session)
    }

    /**
     * Passes the identity map to the user-state notifier as given.
     */
    internal fun onUserIdentitySet(sdkInstance: SdkInstance, identities: Map<String, String>) {
        sdkInstance.logger.log { "$TAG onUserIdentitySet() : Identifiers: $identities" }
        getStateNotifierForInstance(sdkInstance).onUserIdentitySet(identities)
    }

    /**
     * Unlike most dispatch methods here, this one and onUserUniqueIdSet() write no log line before
     * dispatching.
     */
    internal fun onUserIdentityUpdated(
        sdkInstance: SdkInstance,
        identity: Map<String, String>,
        previousIdentity: Map<String, String>
    ) {
        // Observers receive both the new and the previous identity maps, so they can compare the
        // two.
        getStateNotifierForInstance(sdkInstance).onUserIdentityUpdated(identity, previousIdentity)
    }

    internal fun onUserUniqueIdSet(sdkInstance: SdkInstance, uniqueId: String) {
        getStateNotifierForInstance(sdkInstance).onUserUniqueIdSet(uniqueId)
    }

    /**
     * Internal rather than private, so internal code can reach the app-state notifier directly. It
     * creates the notifier the same way as the getters above.
     */
    internal fun getAppStateNotifier(sdkInstance: SdkInstance): AppStateNotifier {
        return appStateNotifiers[sdkInstance.instanceMeta.instanceId] ?: synchronized(appStateNotifiers) {
            return appStateNotifiers[sdkInstance.instanceMeta.instanceId]
                ?: AppStateNotifier(sdkInstance).also {
                    appStateNotifiers[sdkInstance.instanceMeta.instanceId] = it
                }
        }
    }

    fun addAppStateObserver(sdkInstance: SdkInstance, observer: AppStateObserver) {
        getAppStateNotifier(sdkInstance).addObserver(observer)
    }

    fun removeAppStateObserver(sdkInstance: SdkInstance, observer: AppStateObserver) {
        getAppStateNotifier(sdkInstance).removeObserver(observer)
    }

    /**
     * Foreground and background carry no data; only the instance decides which observers hear
     * them.
     */
    internal fun onAppForeground(sdkInstance: SdkInstance) {
        getAppStateNotifier(sdkInstance).onAppForeground()
    }

    internal fun onAppBackground(sdkInstance: SdkInstance) {
        getAppStateNotifier(sdkInstance).onAppBackground()
    }

    /**
     * Get-or-create for the tracking-state notifier, using the same locking as the other getters.
     */
    internal fun getSdkTrackingStateNotifier(sdkInstance: SdkInstance): SdkTrackingStateNotifier {
        return sdkTrackingStateNotifiers[sdkInstance.instanceMeta.instanceId] ?: synchronized(sdkTrackingStateNotifiers) {
            return sdkTrackingStateNotifiers[sdkInstance.instanceMeta.instanceId]
                ?: SdkTrackingStateNotifier(sdkInstance).also {
                    sdkTrackingStateNotifiers[sdkInstance.instanceMeta.instanceId] = it
                }
        }
    }

    internal fun addSdkTrackingStateObserver(sdkInstance: SdkInstance, observer: SdkTrackingStateObserver) {
        getSdkTrackingStateNotifier(sdkInstance).addObserver(observer)
    }

    /**
     * The counterpart of addSdkTrackingStateObserver(), despite the different word order in its
     * name.
     */
    internal fun removeSdkStateTrackingObserver(sdkInstance: SdkInstance, observer: SdkTrackingStateObserver) {
        getSdkTrackingStateNotifier(sdkInstance).removeObserver(observer)
    }

    internal fun onSdkChange(sdkInstance: SdkInstance, state: SdkState) {
        sdkInstance.logger.log { "$TAG onSdkChange() : $state" }
        // Each handled state maps to exactly one notifier call. Only ENABLED and DISABLED have
        // branches, so observers hear of any other SdkState constant only if a branch for it is
        // added here.
        when (state) {
            SdkState.ENABLED -> getSdkTrackingStateNotifier(sdkInstance).onSdkEnable()
            SdkState.DISABLED -> getSdkTrackingStateNotifier(sdkInstance).onSdkDisable()
        }
    }

    internal fun onDataTrackingPreferenceChanged(sdkInstance: SdkInstance, isTrackingOptedIn: Boolean) {
        sdkInstance.logger.log { "$TAG onDataTrackingPreferenceChanged() : $isTrackingOptedIn" }
        // true reaches observers as an opt-in and false as an opt-out; there is no separate
        // unchanged case.
        if (isTrackingOptedIn) {
            getSdkTrackingStateNotifier(sdkInstance).onDataTrackingOptIn()
        } else {
            getSdkTrackingStateNotifier(sdkInstance).onDataTrackingOptOut()
        }
    }

    internal fun notifySdkInitialised(sdkInstance: SdkInstance) {
        sdkInstance.logger.log { "$TAG notifySdkInitialised() : " }
        getSdkTrackingStateNotifier(sdkInstance).onSdkInitialised()
    }

    /**
     * The flag is passed to observers unchanged; this method does not remove the instance's
     * notifiers itself.
     */
    internal fun notifySdkDeInitialised(sdkInstance: SdkInstance, shouldDeInitialiseGlobalInstance: Boolean) {
        sdkInstance.logger.log { "$TAG notifySdkDeInitialised() : " }
        getSdkTrackingStateNotifier(sdkInstance).onSdkDeInitialised(shouldDeInitialiseGlobalInstance)
    }

    /** Drops one instance's notifiers and with them the observers registered for it. */
    internal fun removeInstance(instanceId: String) {
        // Each removal takes the same lock the getters use for their create step, so it happens
        // either wholly before or wholly after a get-or-create. In the second case, a notifier
        // built just before the removal is dropped.
        listOf(actionNotifiers, userStateNotifiers, appStateNotifiers, sdkTrackingStateNotifiers)
            .forEach { notifiers -> synchronized(notifiers) { notifiers.remove(instanceId) } }
    }

    /**
     * Empties all four maps without taking their locks. Afterwards, the first call for any
     * instance builds a fresh notifier with no observers.
     */
    internal fun clearAllCachedInstances() {
        actionNotifiers.clear()
        userStateNotifiers.clear()
        appStateNotifiers.clear()
        sdkTrackingStateNotifiers.clear()
    }
}
