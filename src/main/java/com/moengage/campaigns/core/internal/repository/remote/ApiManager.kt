package com.moengage.campaigns.core.internal.repository.remote

import com.moengage.campaigns.core.internal.MODULE_TAG
import com.moengage.campaigns.core.internal.model.ulink.UniversalClickTrackPayload
import com.moengage.campaigns.core.internal.model.ulink.UniversalLinkClickTrackRequestData
import com.moengage.core.LogLevel
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.rest.NetworkResponse
import com.moengage.core.internal.rest.RequestType
import com.moengage.core.internal.rest.ResponseFailure
import com.moengage.core.internal.rest.RestClient
import com.moengage.core.internal.rest.interceptor.InterceptorRequestHandler
import com.moengage.core.internal.utils.defaultJsonSerializer
import com.moengage.core.internal.utils.getBaseRequestBuilder
import com.moengage.core.internal.utils.getBaseUriBuilder
import kotlinx.serialization.json.JsonObject

/**
 * Sends the universal link click requests: a POST with a JSON body and the request's headers,
 * signed with the request's own network encryption key and passed through the given interceptors.
 */
internal class ApiManager(
    private val sdkInstance: SdkInstance,
    private val interceptorRequestHandlers: Map<String, InterceptorRequestHandler>,
) {

    private val tag: String = MODULE_TAG + "ApiManager"

    fun syncUniversalLinkClick(request: UniversalLinkClickTrackRequestData): NetworkResponse {
        // Any error while building or sending the request is logged and returned as a
        // ResponseFailure with code -100, so callers always get a NetworkResponse.
        return try {
            // appendEncodedPath keeps the slashes of the path; appendPath would escape them as
            // %2F.
            val endpoint = getBaseUriBuilder(sdkInstance)
                .appendEncodedPath(UNIVERSAL_LINK_CLICK)
                .build()

            val requestBuilder = getBaseRequestBuilder(
                endpoint,
                RequestType.POST,
                sdkInstance,
                request.networkDataEncryptionKey,
                interceptorRequestHandlers,
            ).addBody(
                defaultJsonSerializer.encodeToJsonElement(
                    serializer = UniversalClickTrackPayload.serializer(),
                    value = request.payload,
                ) as JsonObject,
            )
            // The request's own headers are added after the base builder has set up the request.
            request.headers.forEach { (key, value) -> requestBuilder.addHeader(key, value) }

            RestClient(requestBuilder.build(), sdkInstance).executeRequest()
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag syncUniversalLinkClick() : " }
            ResponseFailure(-100, "")
        }
    }
}

/**
 * The path of the universal link click request.
 */
private const val UNIVERSAL_LINK_CLICK = "v1/campaigns/ulink/click"
