/*
 * Reacts to user-state notifications for one SDK instance. When a user identity is set or updated,
 * or a unique id is set, it starts an immediate card sync through that instance's controller,
 * passing the instance's cached sync-complete listener and the state data. When logout starts, it
 * hands logout handling to the same controller. All other states are ignored.
 */
package com.moengage.cards.core.internal.observers

import android.content.Context
import com.moengage.cards.core.internal.CardInstanceProvider
import com.moengage.cards.core.model.enums.SyncType
import com.moengage.core.LogLevel
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.notifier.state.UserState
import com.moengage.core.internal.notifier.state.UserStateData
import com.moengage.core.internal.notifier.state.UserStateObserver

/**
 * @suppress
 */
internal class CardUserStateObserver(
    private val context: Context,
    private val sdkInstance: SdkInstance
) : UserStateObserver {

    private val tag = "CardsCore_2.4.0_CardUserStateObserver"

    override fun onStateChange(data: UserStateData) {
        try {
            sdkInstance.logger.log {
                "$tag onStateChange() : $data"
            }
            when (data.state) {
                UserState.USER_IDENTITY_SET, UserState.USER_IDENTITY_UPDATED, UserState.USER_UNIQUE_ID_SET -> {
                    CardInstanceProvider.getControllerForInstance(sdkInstance).syncCards(
                        context = context,
                        syncType = SyncType.IMMEDIATE,
                        listener = CardInstanceProvider.getCacheForInstance(sdkInstance).syncCompleteListener,
                        data = data
                    )
                }
                UserState.LOGOUT_STARTED -> CardInstanceProvider.getControllerForInstance(sdkInstance).onLogout(context)
                else -> {
                    // no-op
                }
            }
        } catch (t: Throwable) {
            // Catching Throwable stops a failure in the sync or logout path from escaping to the
            // code that notifies observers; the error is only logged.
            sdkInstance.logger.log(LogLevel.ERROR, t) {
                "$tag onStateChange() : "
            }
        }
    }
}
