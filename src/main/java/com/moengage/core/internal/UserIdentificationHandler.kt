package com.moengage.core.internal

import android.content.Context
import com.moengage.core.LogLevel
import com.moengage.core.internal.cards.CardManager
import com.moengage.core.internal.executor.Job
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.utils.CoreUtils

/**
 * Handler class responsible for business logic when a user has logged in.
 *
 * @see [onUserIdentified]
 */
internal class UserIdentificationHandler(val sdkInstance: SdkInstance) {

    private val tag = "Core_UserIdentificationHandler"

    /**
     * Handler method for user identified.
     *
     */
    private fun onUserIdentified(context: Context) {
        try {
            // Both checks run on the task thread, so SDK or registration state is read when the
            // job executes rather than when handleUserIdentified was called.
            if (!CoreUtils.isSdkEnabled(context, sdkInstance) || !CoreUtils.isUserRegistered(context, sdkInstance)) {
                sdkInstance.logger.log { "$tag deleteUser(): SDK is disabled / User Not Registered" }
                return
            }

            //Add module specific handlers here.
            CardManager.onUserIdentified(context, sdkInstance)
        } catch (e: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, e) { "$tag onUserIdentified() : " }
        }
    }

    /**
     * This method will carry out the business logic for user identification in the sdk.
     * On the call method will submit job to task handler.
     *
     */
    fun handleUserIdentified(context: Context) {
        // Submission failures are caught and logged so identifying a user never throws into the
        // caller.
        try {
            sdkInstance.taskHandler.submit(
                Job(
                    "TAG_USER_IDENTIFIED",
                    false
                ) {
                    onUserIdentified(context)
                }
            )
        } catch (e: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, e) { "$tag handleUserIdentified() : " }
        }
    }
}
