/*
 * Each public method encodes its payload to a JSON object and hands it to post. post appends the
 * path and any query parameters to the instance's base address and builds the request with the
 * encryption key and interceptor handlers. RestClient then runs it. Failures come back as a value,
 * never as an exception, and InAppRepository's successData turns them into one.
 */
package com.moengage.inapp.internal.repository.remote

import com.moengage.core.LogLevel
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.network.BaseRequest
import com.moengage.core.internal.rest.NetworkResponse
import com.moengage.core.internal.rest.RequestType
import com.moengage.core.internal.rest.ResponseFailure
import com.moengage.core.internal.rest.RestClient
import com.moengage.core.internal.rest.interceptor.InterceptorRequestHandler
import com.moengage.core.internal.utils.encodeToJsonObject
import com.moengage.core.internal.utils.getBaseRequestBuilder
import com.moengage.core.internal.utils.getBaseUriBuilder
import com.moengage.inapp.internal.model.network.FrequencyCappingUserActivityPayload
import com.moengage.inapp.internal.model.network.FrequencyCappingUserActivityRequest
import com.moengage.inapp.internal.model.network.InAppMetaPayload
import com.moengage.inapp.internal.model.network.TestInAppEventsPayload
import kotlinx.serialization.json.JsonObject

/**
 * Sends the in-app requests: the meta sync, the device-level frequency data and the test in-app
 * events. Every call is a POST with a JSON body; any error while building or sending becomes a
 * ResponseFailure with code -100.
 */
internal class ApiManager(
    private val sdkInstance: SdkInstance,
    private val interceptorRequestHandlers: Map<String, InterceptorRequestHandler>,
) {

    private val tag = "InApp_9.9.1_ApiManager"

    /**
     * Used for every meta sync: the payload's query params, identifiers and test data all go in
     * the body.
     */
    fun fetchInAppMeta(baseRequest: BaseRequest, payload: InAppMetaPayload): NetworkResponse =
        post(META_API, baseRequest, encodeToJsonObject(InAppMetaPayload.serializer(), payload))

    /** The device type goes with the address, the rest in the body. */
    fun syncFrequencyCappingData(request: FrequencyCappingUserActivityRequest): NetworkResponse = post(
        FREQUENCY_DATA_API,
        request,
        encodeToJsonObject(FrequencyCappingUserActivityPayload.serializer(), request.payload),
        mapOf("device_type" to request.deviceType.name),
    )

    fun syncTestInAppEvents(baseRequest: BaseRequest, payload: TestInAppEventsPayload): NetworkResponse =
        post(TEST_INAPP_EVENTS_API, baseRequest, encodeToJsonObject(TestInAppEventsPayload.serializer(), payload))

    private fun post(
        path: String,
        baseRequest: BaseRequest,
        body: JsonObject,
        queryParameters: Map<String, String> = emptyMap(),
    ): NetworkResponse {
        return try {
            // appendEncodedPath keeps the path's slashes as separators instead of escaping them.
            val uriBuilder = getBaseUriBuilder(sdkInstance).appendEncodedPath(path)
            // Query values are encoded; only the frequency-data call passes any, its device_type.
            queryParameters.forEach { (key, value) -> uriBuilder.appendQueryParameter(key, value) }
            // The base request's encryption key and the interceptor handlers go into every
            // request.
            val request = getBaseRequestBuilder(
                uriBuilder.build(),
                RequestType.POST,
                sdkInstance,
                baseRequest.networkDataEncryptionKey,
                interceptorRequestHandlers,
            ).addBody(body).build()
            // The client's response is returned as it is, whether success or failure.
            RestClient(request, sdkInstance).executeRequest()
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag post() : $path" }
            // The error is only logged here, so the failure carries an empty message.
            ResponseFailure(-100, "")
        }
    }
}

/**
 * Paths relative to the instance's base address.
 */
private const val META_API = "v1/inapp/meta"

private const val FREQUENCY_DATA_API = "v1/inapp/frequency-data"

private const val TEST_INAPP_EVENTS_API = "v1/inapp/test/events"
