/*
 * Turns app, user and SDK state events for one SDK instance into in-app module actions. Each of
 * the three onStateChange overloads logs the event and then switches on its state. Most actions
 * are passed as blocks to handleStateObserverTask, together with the event and, for user-identity
 * and session events, a task type and job name. Per-instance handlers come from
 * InAppInstanceProvider. De-initialisation removes this instance's entry there and can also clear
 * module-wide cached data.
 */
package com.moengage.inapp.internal.observers

import android.content.Context
import com.moengage.core.LogLevel
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.notifier.appstate.AppState
import com.moengage.core.internal.notifier.appstate.AppStateData
import com.moengage.core.internal.notifier.appstate.AppStateObserver
import com.moengage.core.internal.notifier.handleStateObserverTask
import com.moengage.core.internal.notifier.model.TaskData
import com.moengage.core.internal.notifier.model.TaskType
import com.moengage.core.internal.notifier.state.SdkTrackingState
import com.moengage.core.internal.notifier.state.SdkTrackingStateData
import com.moengage.core.internal.notifier.state.SdkTrackingStateObserver
import com.moengage.core.internal.notifier.state.UserState
import com.moengage.core.internal.notifier.state.UserStateData
import com.moengage.core.internal.notifier.state.UserStateObserver
import com.moengage.inapp.internal.InAppInstanceProvider
import com.moengage.inapp.internal.InAppModuleManager
import com.moengage.inapp.internal.usersession.UserSessionChangeHandler

/**
 * Observes all the user, sdk and app state changes and sends it to required listeners.
 */
internal class InAppStateObserver(private val context: Context, private val sdkInstance: SdkInstance) :
    AppStateObserver, UserStateObserver, SdkTrackingStateObserver {

    /**
     * Prefix used on every log line from this class, so these messages can be filtered together.
     */
    private val tag = "InApp_9.9.1_InAppStateObserver"

    /**
     * A Throwable from logging or from either foreground call is logged as an error and not
     * rethrown.
     */
    override fun onStateChange(data: AppStateData) {
        try {
            sdkInstance.logger.log {
                "$tag onStateChange() : $data"
            }

            // Only the foreground transition acts here; every other app state falls through to the
            // empty else branch.
            when (data.state) {
                AppState.ON_FOREGROUND -> {
                    handleStateObserverTask(sdkInstance, data) {
                        InAppInstanceProvider.getTriggeredInAppHandlerInstance(context, sdkInstance)
                            .onAppOpen()
                    }
                    // Runs directly in this call, not inside the handleStateObserverTask block,
                    // right after the triggered-handler block is handed over.
                    InAppInstanceProvider.getControllerForInstance(sdkInstance).onAppOpen(context)
                }

                else -> {}
            }
        } catch (e: Throwable) {
            sdkInstance.logger.log(
                LogLevel.ERROR,
                e
            ) { "$tag onStateChange() : " }
        }
    }

    override fun onStateChange(data: UserStateData) {
        sdkInstance.logger.log {
            "$tag onStateChange(): data: $data"
        }
        // This overload has no try/catch of its own, so a Throwable thrown here reaches the
        // caller.
        when (data.state) {
            UserState.LOGOUT_STARTED -> {
                handleStateObserverTask(sdkInstance, data) {
                    InAppInstanceProvider.getControllerForInstance(sdkInstance).onLogout(context)
                }
            }

            // Logout completion passes the whole event data to the controller and does not go
            // through handleStateObserverTask.
            UserState.LOGOUT_COMPLETED -> {
                InAppInstanceProvider.getControllerForInstance(sdkInstance)
                    .onLogoutComplete(context, data)
            }

            // All three identity events share one branch and the same controller call, tagged as
            // an EXECUTE_JOB with the job name "SYNC_IN_APP_META_TASK".
            UserState.USER_IDENTITY_SET,
            UserState.USER_UNIQUE_ID_SET,
            UserState.USER_IDENTITY_UPDATED -> {
                handleStateObserverTask(
                    sdkInstance,
                    data,
                    TaskType.EXECUTE_JOB,
                    TaskData.JobTaskData("SYNC_IN_APP_META_TASK", false)
                ) {
                    InAppInstanceProvider.getControllerForInstance(sdkInstance)
                        .onUserStateChange(context, data)
                }
            }

            // Tagged as a SUBMIT_JOB rather than EXECUTE_JOB, under the job name
            // "HANDLE_SESSION_CHANGE_TASK".
            UserState.SESSION_CHANGED -> {
                handleStateObserverTask(
                    sdkInstance,
                    data,
                    TaskType.SUBMIT_JOB,
                    TaskData.JobTaskData("HANDLE_SESSION_CHANGE_TASK", false)
                ) {
                    // A new UserSessionChangeHandler is created for each session change, so it
                    // keeps no state between events.
                    UserSessionChangeHandler().onSessionChanged(
                        context,
                        sdkInstance,
                        data
                    )
                }
            }

            else -> { }
        }
    }

    override fun onStateChange(data: SdkTrackingStateData) {
        try {
            sdkInstance.logger.log {
                "$tag onStateChange(): data: $data"
            }

            when (data.state) {
                SdkTrackingState.SDK_INITIALISED -> onSdkInitialised(data)
                SdkTrackingState.SDK_DE_INITIALISED -> onSdkDeInitialised(data)
                else -> {}
            }
        } catch (t: Throwable) {
            sdkInstance.logger.log(
                LogLevel.ERROR,
                t
            ) { "$tag onStateChange(): " }
        }
    }

    private fun onSdkInitialised(data: SdkTrackingStateData) {
        sdkInstance.logger.log {
            "$tag onSdkInitialised(): "
        }
        handleStateObserverTask(sdkInstance, data) {
            // If onSdkInitialised throws, handleTestInAppSession is skipped and the error is only
            // logged.
            try {
                InAppInstanceProvider.getTriggeredInAppHandlerInstance(context, sdkInstance)
                    .onSdkInitialised()
                InAppInstanceProvider.getControllerForInstance(sdkInstance).handleTestInAppSession(context)
            } catch (e: Throwable) {
                sdkInstance.logger.log(LogLevel.ERROR, e) { "$tag onSdkInitialised(): " }
            }
        }
    }

    private fun onSdkDeInitialised(data: SdkTrackingStateData) {
        sdkInstance.logger.log {
            "$tag onSdkDeInitialised(): "
        }
        handleStateObserverTask(sdkInstance, data) {
            // Both a missing key and a null value give false. In that case only this instance is
            // removed and the shared cache stays.
            val shouldDeInitialiseGlobalInstance = data.data
                .getBoolean("shouldDeInitialiseGlobalInstance") ?: false
            if (shouldDeInitialiseGlobalInstance) {
                InAppModuleManager.clearCachedData()
            }
            // Runs whether or not the global cache was cleared, so this instance's handlers are
            // always dropped on de-initialisation.
            InAppInstanceProvider.removeInstance(sdkInstance.instanceMeta.instanceId)
        }
    }
}
