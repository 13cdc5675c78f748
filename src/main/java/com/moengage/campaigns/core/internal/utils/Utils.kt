/*
 * Campaign helpers that check whether a spoken-feedback accessibility service is active, read the
 * current user's unique id and identities from the core SDK, convert user-state notifications into
 * UserIdentifiers, and copy attribute maps into Properties. The functions are independent and
 * share no state.
 */
package com.moengage.campaigns.core.internal.utils

import android.accessibilityservice.AccessibilityServiceInfo
import android.content.Context
import android.view.accessibility.AccessibilityManager
import com.moengage.campaigns.core.model.Identifiers
import com.moengage.core.LogLevel
import com.moengage.core.Properties
import com.moengage.core.internal.CoreInternalHelper
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.network.UserIdentifiers
import com.moengage.core.internal.notifier.state.UserState
import com.moengage.core.internal.notifier.state.UserStateData

private const val TAG = "CAMPAIGNS_CORE_1.4.0_Utils"

internal fun isTalkbackEnabled(context: Context): Boolean {
    return try {
        val accessibilityService =
            context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
        // When accessibility is off as a whole, the service list is never queried.
        if (!accessibilityService.isEnabled) {
            return false
        }

        val serviceInfo =
            accessibilityService.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_SPOKEN)
        // Any enabled service that offers spoken feedback makes this true.
        return serviceInfo.isNotEmpty()
    } catch (t: Throwable) {
        Logger.print(LogLevel.ERROR, t) { "$TAG isTalkbackEnabled(): Error while checking screen reader status" }
        return false
    }
}

internal fun getIdentifiers(context: Context, sdkInstance: SdkInstance): Identifiers? {
    val uniqueId = CoreInternalHelper.getUserUniqueId(context, sdkInstance)
    val userIdentities = CoreInternalHelper.getUserIdentities(context, sdkInstance)
    // Null only when both values are missing. A unique id with an empty identity map still yields
    // Identifiers.
    if (uniqueId == null && userIdentities.isNullOrEmpty()) {
        return null
    }

    return Identifiers(
        uid = uniqueId,
        userIdentities = userIdentities,
    )
}

@Throws(IllegalStateException::class)
internal fun mapToUserIdentifiers(userStateData: UserStateData): UserIdentifiers {
    val validStates =
        arrayOf(UserState.USER_IDENTITY_SET, UserState.USER_IDENTITY_UPDATED, UserState.USER_UNIQUE_ID_SET)
    // Only these three states are mapped into the uid, identities and previousIdentities keys. Any
    // other state throws, so callers must handle IllegalStateException.
    if (userStateData.state in validStates) {
        return UserIdentifiers(
            userStateData.data.getString("uid"),
            userStateData.data.getMap("identities"),
            userStateData.data.getMap("previousIdentities"),
        )
    }

    throw IllegalStateException("Cannot map data with ${userStateData.state} to UserIdentifiers")
}

/**
 * Converts the given attributes into [Properties], marking them non-interactive when required.
 */
internal fun attributesToProperties(
    attributes: Map<String, Any?>,
    isInteractive: Boolean,
): Properties {
    val properties = Properties()
    // Entries are added in the map's iteration order, and null values are passed through
    // unchanged.
    attributes.entries.forEach { entry ->
        properties.addAttribute(entry.key, entry.value)
    }

    // The properties stay interactive unless the flag is false.
    if (!isInteractive) {
        properties.setNonInteractive()
    }

    return properties
}
