/*
 * Groups small device, SDK and instance helpers in one object. Some read the device configuration
 * or system services from a context; others delegate to the instance's repository through
 * CoreInstanceProvider. getRequestId returns a new random UUID string on each call.
 */
package com.moengage.core.internal.utils

import android.app.NotificationManager
import android.content.Context
import android.content.res.Configuration
import com.moengage.core.internal.CoreInstanceProvider
import com.moengage.core.internal.global.GlobalResources
import com.moengage.core.internal.model.DeviceType
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.model.AccountMeta
import java.util.UUID

object CoreUtils {

    /** The SDK's version code, sent with every request. */
    private const val SDK_VERSION = 130000

    fun accountMetaForInstance(sdkInstance: SdkInstance): AccountMeta = sdkInstance.accountMetaForInstance()

    fun getSdkVersion(): Int = SDK_VERSION

    fun getRequestId(): String = UUID.randomUUID().toString()

    fun postOnMainThread(block: () -> Unit) = GlobalResources.mainThread.post(block)

    fun getDeviceType(context: Context): DeviceType {
        // The mask keeps only the type bits of uiMode and drops the night-mode bits, so the value
        // can be compared with UI_MODE_TYPE_TELEVISION.
        val uiMode = context.resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK
        // Order matters here. A TV is reported as TV whatever its width; otherwise a smallest
        // width of 600dp or more means tablet, while 599 means mobile.
        return when {
            uiMode == Configuration.UI_MODE_TYPE_TELEVISION -> DeviceType.TV
            context.resources.configuration.smallestScreenWidthDp >= 600 -> DeviceType.TABLET
            else -> DeviceType.MOBILE
        }
    }

    /**
     * Square or undefined orientations count as not landscape.
     */
    fun isLandscapeMode(context: Context): Boolean =
        context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

    fun isNotificationEnabled(context: Context): Boolean = (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).areNotificationsEnabled()

    fun isSdkEnabled(context: Context, sdkInstance: SdkInstance): Boolean =
        CoreInstanceProvider.getRepositoryForInstance(context, sdkInstance).isSdkEnabled()

    /**
     * A user counts as registered unless the app turned registration on and the user has not
     * registered.
     */
    fun isUserRegistered(context: Context, sdkInstance: SdkInstance): Boolean =
        !sdkInstance.initConfig.userRegistrationConfig.isRegistrationEnabled ||
            CoreInstanceProvider.getRepositoryForInstance(context, sdkInstance).isUserRegistered()
}
