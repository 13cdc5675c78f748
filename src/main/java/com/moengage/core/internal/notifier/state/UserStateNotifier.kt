/*
 * Broadcasts user lifecycle events (logout start and end, deletion, registration, session change,
 * identity and unique id changes) to every registered UserStateObserver. Each public method logs
 * the event, builds a data map of its details, wraps it with a UserState and a boolean flag in
 * UserStateData, and passes it to notifyObservers. Observers can be added or removed from any
 * thread. Delivery runs under the set's own lock, so concurrent add or remove calls wait until
 * every observer has been called.
 */
package com.moengage.core.internal.notifier.state

import com.moengage.core.LogLevel
import com.moengage.core.internal.analytics.trafficSourceToJson
import com.moengage.core.internal.collection.buildDataMap
import com.moengage.core.internal.collection.emptyDataMap
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.analytics.UserSession
import java.util.Collections

/**
 * Notifier for the User state.
 * This class responsible to track the User state changes and
 * notify all the observer.
 *
 */
internal class UserStateNotifier(private val sdkInstance: SdkInstance) {

    private val tag = "Core_StateNotifier"

    /**
     * As a set, registering the same observer twice keeps a single entry, so it is notified once
     * per event.
     */
    private val mutableObservers = Collections.synchronizedSet(mutableSetOf<UserStateObserver>())

    /**
     * Responsible for adding new [UserStateObserver] that observes the User state changes.
     */
    fun addObserver(observer: UserStateObserver) {
        try {
            mutableObservers.add(observer)
        } catch (e: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, e) {
                "$tag addObserver() : "
            }
        }
    }

    /**
     * Responsible for removing the [UserStateObserver] from the observers list.
     */
    fun removeObserver(observer: UserStateObserver) {
        try {
            mutableObservers.remove(observer)
        } catch (e: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, e) {
                "$tag removeObserver() : "
            }
        }
    }

    /**
     * Responsible for notifying all attached observers when logout started.
     */
    fun onLogoutStarted(isForcedLogout: Boolean) {
        sdkInstance.logger.log {
            "$tag onLogoutStarted() : "
        }
        // Logout start and logout completion both carry the same "isForced" flag, but start passes
        // false as the second constructor argument while completion passes true.
        val data = buildDataMap {
            put("isForced", isForcedLogout)
        }
        notifyObservers(UserStateData(UserState.LOGOUT_STARTED, false, data))
    }

    fun onLogoutCompleted(isForcedLogout: Boolean) {
        sdkInstance.logger.log {
            "$tag onLogoutCompleted() : "
        }
        val data = buildDataMap {
            put("isForced", isForcedLogout)
        }
        notifyObservers(UserStateData(UserState.LOGOUT_COMPLETED, true, data))
    }

    fun onUserDeletion() {
        sdkInstance.logger.log { "$tag onUserDeletion() : " }
        notifyObservers(UserStateData(UserState.USER_DELETED, false, emptyDataMap()))
    }

    /**
     * Responsible for notifying all attached observers when user registered.
     */
    fun onUserRegistered() {
        sdkInstance.logger.log {
            "$tag onUserRegistered() : "
        }
        notifyObservers(UserStateData(UserState.USER_REGISTERED, true, emptyDataMap()))
    }

    /**
     * Responsible for notifying all attached observers when user unregistered.
     */
    fun onUserUnRegistered() {
        sdkInstance.logger.log {
            "$tag onUserUnRegistered() : "
        }
        notifyObservers(UserStateData(UserState.USER_UN_REGISTERED, false, emptyDataMap()))
    }

    /**
     * Responsible for notifying all attached observers when session changed.
     */
    fun onSessionChanged(session: UserSession) {
        sdkInstance.logger.log {
            "$tag onSessionChanged() : session - $session"
        }
        // "sessionId" and "startTime" are always present. "source" is added only when
        // trafficSourceToJson returns a non-null JSON, so observers must treat that key as
        // optional.
        val data = buildDataMap {
            put("sessionId", session.sessionId)
            put("startTime", session.startTime)
            trafficSourceToJson(session.source)?.let { sourceJson ->
                put("source", sourceJson)
            }
        }
        notifyObservers(UserStateData(UserState.SESSION_CHANGED, true, data))
    }

    /**
     * Responsible for notifying all the observer with data [UserStateData].
     */
    private fun notifyObservers(data: UserStateData) {
        sdkInstance.logger.log {
            "$tag notifyObservers() : Notifying observers - $data"
        }
        try {
            // A synchronized set only locks single calls, so iterating it needs a manual lock on
            // the same object; without it, a concurrent add or remove could fail the loop.
            synchronized(mutableObservers) {
                for (observer in mutableObservers) {
                    // Catching per observer keeps one failing observer from stopping delivery to
                    // the rest.
                    try {
                        observer.onStateChange(data)
                    } catch (e: Throwable) {
                        sdkInstance.logger.log(LogLevel.ERROR, e) {
                            "$tag () : "
                        }
                    }
                }
            }
        } catch (e: Throwable) {
            // Catches failures of the loop itself, such as errors while iterating, so a notify
            // call never throws to its caller.
            sdkInstance.logger.log(LogLevel.ERROR, e) {
                "$tag notifyObservers() : "
            }
        }
    }

    fun onUserIdentitySet(identities: Map<String, String>) {
        sdkInstance.logger.log { "$tag onUserIdentitySet() : $identities" }
        val data = buildDataMap {
            put("identities", identities)
        }
        notifyObservers(UserStateData(UserState.USER_IDENTITY_SET, true, data))
    }

    fun onUserIdentityUpdated(
        identity: Map<String, String>,
        previousIdentity: Map<String, String>,
    ) {
        sdkInstance.logger.log {
            "$tag onUserIdentityUpdated() : current: $identity, previous:$previousIdentity"
        }
        // Both the new and the previous identity maps are sent, so observers can see which
        // identity values changed.
        val data = buildDataMap {
            put("identities", identity)
            put("previousIdentities", previousIdentity)
        }
        notifyObservers(UserStateData(UserState.USER_IDENTITY_UPDATED, true, data))
    }

    fun onUserUniqueIdSet(uniqueId: String) {
        sdkInstance.logger.log { "$tag onUserUniqueIdSet() : $uniqueId" }
        // The unique id is sent under the key "uid".
        val data = buildDataMap {
            put("uid", uniqueId)
        }
        notifyObservers(UserStateData(UserState.USER_UNIQUE_ID_SET, true, data))
    }
}
