/*
 * Reacts to three kinds of SDK notifications for one instance and context: app state, user state
 * and tracking state. Going to the background hands the context to the instance's universal link
 * click handler. A completed logout clears the module's stored data through the instance's
 * repository. De-initialisation removes the handler and the repository held for the instance id.
 * Each callback logs the incoming data first and catches every Throwable, so a failure is logged
 * as an error and does not reach the caller; states other than these three are ignored.
 */
package com.moengage.campaigns.core.internal.observers

import android.content.Context
import com.moengage.campaigns.core.internal.MODULE_TAG
import com.moengage.campaigns.core.internal.repository.CampaignsCoreRepository
import com.moengage.campaigns.core.internal.repository.CampaignsCoreRepository.Companion.repository
import com.moengage.campaigns.core.internal.ulink.UniversalLinkClickHandler
import com.moengage.core.LogLevel
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.notifier.appstate.AppState
import com.moengage.core.internal.notifier.appstate.AppStateData
import com.moengage.core.internal.notifier.appstate.AppStateObserver
import com.moengage.core.internal.notifier.state.SdkTrackingState
import com.moengage.core.internal.notifier.state.SdkTrackingStateData
import com.moengage.core.internal.notifier.state.SdkTrackingStateObserver
import com.moengage.core.internal.notifier.state.UserState
import com.moengage.core.internal.notifier.state.UserStateData
import com.moengage.core.internal.notifier.state.UserStateObserver

/**
 * The state observer of the campaigns core module: pending clicks go out when the app goes to
 * the background, a logged out user's clicks are dropped, and de-initialisation drops the
 * instance's handler and repository.
 */
internal class CampaignsStateObserver(
    private val context: Context,
    private val sdkInstance: SdkInstance
) : AppStateObserver, UserStateObserver, SdkTrackingStateObserver {

    private val tag = MODULE_TAG + "CampaignsStateObserver"

    override fun onStateChange(data: AppStateData) {
        try {
            sdkInstance.logger.log { "$tag onStateChange() : $data" }
            when (data.state) {
                AppState.ON_BACKGROUND -> UniversalLinkClickHandler.getInstance(sdkInstance).onAppBackground(context)
                else -> {}
            }
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag onStateChange() : " }
        }
    }

    override fun onStateChange(data: UserStateData) {
        try {
            sdkInstance.logger.log { "$tag onStateChange() : $data" }
            when (data.state) {
                // The stored clicks would otherwise be sent with the next user's id.
                UserState.LOGOUT_COMPLETED -> sdkInstance.repository(context).clearData()
                else -> {}
            }
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag onStateChange() : " }
        }
    }

    override fun onStateChange(data: SdkTrackingStateData) {
        try {
            sdkInstance.logger.log { "$tag onStateChange() : $data" }
            when (data.state) {
                SdkTrackingState.SDK_DE_INITIALISED -> {
                    // When shouldHandleAsync is false, the removal runs on the calling thread
                    // before this returns. Otherwise it is queued on the instance's task handler
                    // and this returns at once, so the removal happens later and outside this try
                    // block.
                    if (!data.shouldHandleAsync) {
                        deInitialise()
                    } else {
                        sdkInstance.taskHandler.submitRunnable { deInitialise() }
                    }
                }
                else -> {}
            }
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag onStateChange() : " }
        }
    }

    /**
     * Drops the click handler and then the repository kept for this instance id; neither is
     * created again here.
     */
    private fun deInitialise() {
        sdkInstance.logger.log { "$tag deInitialise(): " }
        UniversalLinkClickHandler.removeInstance(sdkInstance.instanceMeta.instanceId)
        CampaignsCoreRepository.removeInstance(sdkInstance.instanceMeta.instanceId)
    }
}
