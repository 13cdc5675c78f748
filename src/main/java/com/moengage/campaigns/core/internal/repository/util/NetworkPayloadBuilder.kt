/*
 * Builds the request data for reporting a universal-link click. The builder combines the click
 * record with the SDK's init config, app metadata and the caller's user and device ids. Metadata,
 * tracking data and optional debug data are grouped into one payload. Debug data is turned into a
 * JSON object.
 */
package com.moengage.campaigns.core.internal.repository.util

import com.moengage.campaigns.core.internal.model.ulink.UniversalClickTrackPayload
import com.moengage.campaigns.core.internal.model.ulink.UniversalLinkClickMeta
import com.moengage.campaigns.core.internal.model.ulink.UniversalLinkClickTrackData
import com.moengage.campaigns.core.internal.model.ulink.UniversalLinkClickTrackMetaData
import com.moengage.campaigns.core.internal.model.ulink.UniversalLinkClickTrackRequestData
import com.moengage.core.internal.model.AppMeta
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.network.BaseRequest
import com.moengage.core.internal.utils.CoreUtils
import com.moengage.core.internal.utils.defaultJsonSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.encodeToJsonElement

/**
 * This class contains functions which build network request data and network request payloads.
 */
internal class NetworkPayloadBuilder(private val sdkInstance: SdkInstance) {

    /**
     * Reads only its arguments, the SdkInstance given at construction and CoreUtils, and keeps no
     * state between calls; userId is sent as the payload's uniqueId.
     */
    fun buildUniversalLinkClickTrackRequestData(
        baseRequest: BaseRequest,
        clickMeta: UniversalLinkClickMeta,
        appMeta: AppMeta,
        userId: String,
        deviceUniqueId: String
    ): UniversalLinkClickTrackRequestData {
        // The click's requestId goes into both this header and the payload metadata, so the two
        // always carry the same value.
        val requestHeaders: Map<String, String> = mapOf(
            "MOE-REQUEST-ID" to clickMeta.metaData.requestId
        )
        return UniversalLinkClickTrackRequestData(
            baseRequest = baseRequest,
            headers = requestHeaders,
            payload = UniversalClickTrackPayload(
                metaData = UniversalLinkClickTrackMetaData(
                    appId = sdkInstance.initConfig.appId,
                    requestId = clickMeta.metaData.requestId,
                    projectCode = if (sdkInstance.initConfig.projectConfig.projectId.isNotBlank()) {
                        // A blank project id is sent as null rather than as an empty or whitespace
                        // string.
                        sdkInstance.initConfig.projectConfig.projectId
                    } else {
                        null
                    },
                    sdkVersion = CoreUtils.getSdkVersion().toString(),
                    appVersion = appMeta.versionCode.toString(),
                    os = "ANDROID", uniqueId = userId,
                    deviceUniqueId = deviceUniqueId
                ),
                trackingData = UniversalLinkClickTrackData(
                    campaignInfo = clickMeta.campaignInfo,
                    clickTimestamp = clickMeta.clickTimestamp
                ),
                debugMeta = clickMeta.debugMeta?.run {
                    // The cast expects debug metadata to serialize to a JSON object and throws
                    // ClassCastException otherwise; when debugMeta is null, run is skipped and the
                    // field stays null.
                    defaultJsonSerializer.encodeToJsonElement(
                        clickMeta.debugMeta
                    ) as JsonObject
                }
            )
        )
    }
}
