package com.moengage.core

import android.content.Context
import com.moengage.analytics.internal.SessionHandler
import com.moengage.core.internal.CoreInstanceProvider
import com.moengage.core.internal.SdkInstanceManager
import com.moengage.core.internal.authorization.AuthenticationHandler
import com.moengage.core.internal.data.DataTracker
import com.moengage.core.internal.data.reports.ReportSyncTriggerPoint
import com.moengage.core.internal.data.reports.ReportsManager
import com.moengage.core.internal.executor.Job
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.notifier.Notifier
import com.moengage.core.model.authentication.AuthenticationData
import com.moengage.core.model.authentication.OnAuthenticationError

object MoECoreHelper {

    private const val tag = "Core_MoECoreHelper"

    /**
     * Logs the user out: what was tracked for the user is sent, then the user's data is cleared
     * and a new session starts with the next app open.
     */
    fun logoutUser(context: Context, appId: String) {
        val sdkInstance = SdkInstanceManager.getSdkInstance(appId) ?: run {
            Logger.print { "$tag logoutUser() : Instance not initialised: $appId" }
            return
        }
        sdkInstance.taskHandler.submit(Job("LOGOUT_USER", true) {
            try {
                Notifier.onLogoutStarted(sdkInstance, false)
                // Tracked before the batch and sync so the logout event goes out with this user's
                // data.
                DataTracker(sdkInstance).trackEvent(context, "MOE_LOGOUT", Properties().setNonInteractive())
                ReportsManager.batchData(context, sdkInstance)
                ReportsManager.syncData(context, sdkInstance, ReportSyncTriggerPoint.LOGOUT)
                // Clearing before the sync above would drop what the user tracked but had not sent
                // yet.
                CoreInstanceProvider.getRepositoryForInstance(context, sdkInstance).clearUserData()
                // The authentication kept for the departing user must not carry over to the next
                // one.
                AuthenticationHandler.getInstance(sdkInstance).onUserChange()
                SessionHandler.getHandler(context, sdkInstance).endSession()
                Notifier.onLogoutCompleted(sdkInstance, false)
            } catch (t: Throwable) {
                // A failing step skips every later one, including onLogoutCompleted; the failure
                // is only logged.
                sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag logoutUser() : " }
            }
        })
    }

    /**
     * Hands the app's authentication data (e.g. the user's JWT) to the instance of [appId]; its
     * requests carry it while JWT authorisation is enabled in the InitConfig.
     */
    fun passAuthenticationDetails(authenticationData: AuthenticationData, appId: String) {
        val sdkInstance = SdkInstanceManager.getSdkInstance(appId) ?: run {
            Logger.print { "$tag passAuthenticationDetails() : Instance not initialised: $appId" }
            return
        }
        AuthenticationHandler.getInstance(sdkInstance).processAuthenticationData(authenticationData)
    }

    /**
     * [listener] hears, on the main thread, when the backend rejects the instance's authentication.
     */
    fun registerAuthenticationListener(listener: OnAuthenticationError, appId: String) {
        val sdkInstance = SdkInstanceManager.getSdkInstance(appId) ?: run {
            Logger.print { "$tag registerAuthenticationListener() : Instance not initialised: $appId" }
            return
        }
        AuthenticationHandler.getInstance(sdkInstance).registerAuthenticationErrorListener(listener)
    }
}
