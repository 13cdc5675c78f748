/*
 * Serializes app, SDK, device and user identifiers into JSON metadata for tracking a universal
 * link click.
 */
package com.moengage.campaigns.core.internal.model.ulink

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The request_id key comes from the shared REQUEST_ID constant, and only projectCode is optional,
 * defaulting to null.
 */
@Serializable
internal data class UniversalLinkClickTrackMetaData(
    @SerialName("app_id") val appId: String,
    @SerialName(REQUEST_ID) val requestId: String,
    @SerialName("project_code") val projectCode: String? = null,
    @SerialName("sdk_ver") val sdkVersion: String,
    @SerialName("app_ver") val appVersion: String,
    @SerialName("os") val os: String,
    @SerialName("unique_id") val uniqueId: String,
    @SerialName("device_unique_id") val deviceUniqueId: String
)
