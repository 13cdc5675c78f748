/*
 * Routes user-state notifications for one SDK instance to that instance's in-app controller. Every
 * change is logged first. Logout start, logout completion, and identity or unique-id changes each
 * go to a matching controller method, and other states are ignored.
 */
package com.moengage.inapp.internal.observers

import android.content.Context
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.notifier.state.UserState as State
import com.moengage.core.internal.notifier.state.UserStateData
import com.moengage.core.internal.notifier.state.UserStateObserver
import com.moengage.inapp.internal.InAppInstanceProvider

internal class InAppUserStateObserver(
    private val context: Context,
    private val sdkInstance: SdkInstance
) : UserStateObserver {

    private val tag = "InApp_8.8.0_InAppUserStateObserver"

    override fun onStateChange(data: UserStateData) {
        sdkInstance.logger.log(message = { "$tag onStateChange(): data: $data" })
        when (data.state) {
            // The controller is looked up for this instance on each event rather than stored in a
            // field.
            State.LOGOUT_STARTED -> InAppInstanceProvider.getControllerForInstance(sdkInstance)
                .onLogout(context)

            State.LOGOUT_COMPLETED -> InAppInstanceProvider.getControllerForInstance(sdkInstance)
                .onLogoutComplete(context, data)

            // These three states share one handler, which receives the full state data.
            State.USER_IDENTITY_SET,
            State.USER_UNIQUE_ID_SET,
            State.USER_IDENTITY_UPDATED -> {
                InAppInstanceProvider.getControllerForInstance(sdkInstance)
                    .onUserStateChange(context, data)
            }

            else -> {}
        }
    }
}
