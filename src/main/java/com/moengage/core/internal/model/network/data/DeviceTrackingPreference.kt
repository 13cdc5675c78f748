package com.moengage.core.internal.model.network.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The device's tracking choices, sent with each report batch.
 */
@Serializable
internal data class DeviceTrackingPreference(
    @SerialName("data_tracking_opted_out")
    val isDataTrackingOptedOut: Boolean
)
