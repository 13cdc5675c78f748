package com.moengage.core.config

import kotlinx.serialization.Serializable

/**
 * Configuration object that allows customization of push notifications in the application.
 * It contains attributes like smallIcon for notification, notification color, and other related
 * customizations.
 *
 * @see [android.app.Notification]
 * */
@Serializable
data class NotificationConfig(
    val smallIcon: Int = -1,
    val largeIcon: Int = -1,
    val notificationColor: Int = -1,
    val isMultipleNotificationInDrawerEnabled: Boolean = false,
    val isBuildingBackStackEnabled: Boolean = true,
    val isLargeIconDisplayEnabled: Boolean = true,
    val isDirectPostingForHeadsUpEnabled: Boolean = false
) {

    /**
     * Icons only; every other attribute keeps its default value.
     * */
    constructor(smallIcon: Int, largeIcon: Int) : this(
        smallIcon,
        largeIcon,
        -1,
        false,
        true,
        true,
        false
    )

    /**
     * Four-argument form: back stack building and large icon display stay enabled, and direct
     * posting for heads-up stays disabled.
     */
    constructor(
        smallIcon: Int,
        largeIcon: Int,
        notificationColor: Int,
        isMultipleNotificationInDrawerEnabled: Boolean
    ) : this(
        smallIcon,
        largeIcon,
        notificationColor,
        isMultipleNotificationInDrawerEnabled,
        true,
        true,
        false
    )

    /**
     * The last flag sets direct posting for heads-up, not back stack building.
     * */
    constructor(
        smallIcon: Int,
        largeIcon: Int,
        notificationColor: Int,
        isMultipleNotificationInDrawerEnabled: Boolean,
        isDirectPostingForHeadsUpEnabled: Boolean
    ) : this(
        smallIcon,
        largeIcon,
        notificationColor,
        isMultipleNotificationInDrawerEnabled,
        true,
        true,
        isDirectPostingForHeadsUpEnabled
    )

    /**
     * Six-argument form: the last two flags set back stack building and large icon display, while
     * direct posting for heads-up is always disabled.
     */
    constructor(
        smallIcon: Int,
        largeIcon: Int,
        notificationColor: Int,
        isMultipleNotificationInDrawerEnabled: Boolean,
        isBuildingBackStackEnabled: Boolean,
        isLargeIconDisplayEnabled: Boolean
    ) : this(
        smallIcon,
        largeIcon,
        notificationColor,
        isMultipleNotificationInDrawerEnabled,
        isBuildingBackStackEnabled,
        isLargeIconDisplayEnabled,
        false
    )

    companion object {
        // Lets Java callers use NotificationConfig.defaultConfig() without going through
        // Companion; each call returns a new instance with every default.
        @JvmStatic
        fun defaultConfig() = NotificationConfig()
    }
}
