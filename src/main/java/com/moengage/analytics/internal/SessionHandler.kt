package com.moengage.analytics.internal

import android.content.Context
import android.net.Uri
import com.moengage.core.internal.cache.CachedInstanceProvider
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.analytics.TrafficSource
import com.moengage.core.internal.model.analytics.UserSession
import com.moengage.core.internal.notifier.Notifier
import com.moengage.core.internal.utils.currentMillis
import java.util.UUID

/**
 * Keeps an instance's user session: a new one starts when the app comes to the foreground after
 * more than [SESSION_TIMEOUT_MILLIS] in the background.
 */
internal class SessionHandler private constructor(private val sdkInstance: SdkInstance) {

    private val tag = "Core_SessionHandler"

    @Volatile
    var session: UserSession? = null
        private set

    /**
     * [data] is the link the app was opened with: a new session takes its `utm_source` as its
     * traffic source.
     */
    fun onAppOpen(data: Uri?) {
        // Reads the volatile field once, so the timeout check and the update below work on the
        // same session.
        val current = session
        val now = currentMillis()
        // A session survives a gap of at most 30 minutes since its last activity. Back after 29
        // minutes keeps it; back after 31 minutes starts a new one.
        if (current != null && now - current.lastActiveTime <= SESSION_TIMEOUT_MILLIS) {
            current.lastActiveTime = now
            return
        }
        // getQueryParameter throws on an opaque URI such as a mailto link, so only hierarchical
        // links give a traffic source.
        val source = data?.takeIf { it.isHierarchical }?.getQueryParameter("utm_source")?.let { TrafficSource(it) }
        val newSession = UserSession(UUID.randomUUID().toString(), now.toString(), source).apply { lastActiveTime = now }
        session = newSession
        sdkInstance.logger.log { "$tag onAppOpen() : New session: $newSession" }
        Notifier.onSessionChanged(sdkInstance, newSession)
    }

    fun onAppBackground() {
        // Stamping the background time makes the timeout count from when the app left the
        // foreground.
        session?.lastActiveTime = currentMillis()
    }

    /**
     * Ends the session, e.g. on logout; the next app open starts a new one.
     */
    fun endSession() {
        session = null
    }

    companion object {
        /**
         * 30 * 60 * 1000 = 1,800,000 ms, that is 30 minutes.
         */
        private const val SESSION_TIMEOUT_MILLIS = 30 * 60 * 1000L

        private val provider = CachedInstanceProvider<SessionHandler>()

        fun getHandler(context: Context, sdkInstance: SdkInstance): SessionHandler =
            provider.getOrPut(sdkInstance.instanceMeta.instanceId) { SessionHandler(sdkInstance) }

        fun removeInstance(instanceId: String) {
            provider.removeInstance(instanceId)
        }
    }
}
