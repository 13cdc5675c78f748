/*
 * Routes app, user and SDK tracking state notifications for one SDK instance to the card
 * controller, cache and instance registry obtained from CardInstanceProvider. A foreground event
 * starts the controller's app-open handling, and identity changes trigger an immediate card sync.
 * Logout hands card cleanup to the controller, and SDK de-initialisation drops this instance's
 * card objects from the provider. Each handler looks up its collaborators on every call instead of
 * holding them. Each handler also catches every Throwable, so a synchronous failure is logged
 * rather than thrown back to the notifier.
 */
package com.moengage.cards.core.internal.observers

import android.content.Context
import com.moengage.cards.core.internal.CardInstanceProvider
import com.moengage.cards.core.model.enums.SyncType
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
 * The State Observer for Card Module.
 * Reacts to app, user and SDK tracking state changes for the module.
 */
internal class CardsStateObserver(
    private val context: Context,
    private val sdkInstance: SdkInstance
) : AppStateObserver, UserStateObserver, SdkTrackingStateObserver {

    private val tag = "CardsCore_3.3.0_CardsStateObserver"

    override fun onStateChange(data: AppStateData) {
        try {
            sdkInstance.logger.log { "$tag onStateChange() : $data" }

            when (data.state) {
                AppState.ON_FOREGROUND -> {
                    // Only a foreground transition has an effect; background and any other app
                    // state fall through to the empty branch.
                    CardInstanceProvider.getControllerForInstance(sdkInstance)
                        .onAppOpen(context)
                }
                else -> {
                    // nothing to do here
                }
            }

        } catch (e: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, e) { "$tag onStateChange() : " }
        }
    }

    override fun onStateChange(data: UserStateData) {
        try {
            sdkInstance.logger.log { "$tag onStateChange() : $data" }

            when (data.state) {
                UserState.LOGOUT_STARTED -> {
                    // runs on the caller's thread unless the state asks for async handling
                    if (!data.shouldHandleAsync) {
                        CardInstanceProvider.getControllerForInstance(sdkInstance)
                            .onLogout(context)
                    } else {
                        // When deferred, the logout runs later on the task handler, outside this
                        // try block, so an exception inside it is neither caught nor logged here.
                        sdkInstance.taskHandler.submitRunnable {
                            CardInstanceProvider.getControllerForInstance(sdkInstance)
                                .onLogout(context)
                        }
                    }
                }
                // All three identity events request a SyncType.IMMEDIATE sync, passing the cache's
                // syncCompleteListener along with the triggering state data.
                UserState.USER_IDENTITY_SET,
                UserState.USER_IDENTITY_UPDATED,
                UserState.USER_UNIQUE_ID_SET -> CardInstanceProvider.getControllerForInstance(
                    sdkInstance
                ).syncCards(
                    context,
                    SyncType.IMMEDIATE,
                    CardInstanceProvider.getCacheForInstance(sdkInstance).syncCompleteListener,
                    data
                )
                else -> {
                    // nothing to do here
                }
            }
        } catch (e: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, e) { "$tag onStateChange() : " }
        }
    }

    override fun onStateChange(data: SdkTrackingStateData) {
        try {
            sdkInstance.logger.log { "$tag onStateChange() : " }

            when (data.state) {
                SdkTrackingState.SDK_DE_INITIALISED -> {
                    // runs on the caller's thread unless the state asks for async handling
                    if (!data.shouldHandleAsync) {
                        deInitialise()
                    } else {
                        // The deferred de-initialisation still logs its own failures because
                        // deInitialise has its own try block; the one here only guards the
                        // submission.
                        sdkInstance.taskHandler.submitRunnable {
                            deInitialise()
                        }
                    }
                }
                else -> {
                }
            }
        } catch (e: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, e) { "$tag onStateChange() : " }
        }
    }

    private fun deInitialise() {
        try {
            sdkInstance.logger.log { "$tag deInitialise(): " }
            // Removal is keyed by this SDK instance's id.
            CardInstanceProvider.removeInstance(sdkInstance.instanceMeta.instanceId)
        } catch (e: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, e) { "$tag deInitialise() : " }
        }
    }
}
