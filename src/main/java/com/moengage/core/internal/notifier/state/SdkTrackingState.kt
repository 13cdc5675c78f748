package com.moengage.core.internal.notifier.state

/**
 * Represent the state change of the SDK.
 * - [SDK_ENABLED] SDK is enabled.
 * - [SDK_DISABLED] SDK disabled.
 * - [DATA_TRACKING_OPTED_OUT] Data tracking is disabled.
 * - [DATA_TRACKING_OPTED_IN] Data tracking is enabled.
 * - [SDK_INITIALISED] SDK initialised from the app.
 */

internal enum class SdkTrackingState {
    SDK_ENABLED,
    SDK_DISABLED,
    DATA_TRACKING_OPTED_OUT,
    DATA_TRACKING_OPTED_IN,
    SDK_INITIALISED,
    /**
     * Only this state and SDK_INITIALISED carry data, and both include workspaceId.
     */
    SDK_DE_INITIALISED,
}
