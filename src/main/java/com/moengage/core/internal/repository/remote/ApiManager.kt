/*
 * Builds each core request from the instance's base URI and base request builder, with encryption
 * settings from NetworkDataEncryptionKey and the supplied interceptor handlers. Each request runs
 * through a new RestClient, whose NetworkResponse is returned directly to the caller. The config
 * fetch is a GET to the config path. Reports are a POST to the report path with a request id
 * header and the batch JSON as body. RemoteRepositoryImpl reduces these responses to
 * NetworkResults.
 */
package com.moengage.core.internal.repository.remote

import com.moengage.core.LogLevel
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.network.NetworkDataEncryptionKey
import com.moengage.core.internal.rest.NetworkResponse
import com.moengage.core.internal.rest.RequestType
import com.moengage.core.internal.rest.ResponseFailure
import com.moengage.core.internal.rest.RestClient
import com.moengage.core.internal.rest.interceptor.InterceptorRequestHandler
import com.moengage.core.internal.utils.getBaseRequestBuilder
import com.moengage.core.internal.utils.getBaseUriBuilder
import kotlinx.serialization.json.JsonObject

/**
 * Sends the core requests: the remote config fetch and the report batches. Any error while
 * building or sending becomes a ResponseFailure with code -100.
 */
internal class ApiManager(
    private val sdkInstance: SdkInstance,
    private val interceptorRequestHandlers: Map<String, InterceptorRequestHandler>
) {

    private val tag = "Core_ApiManager"

    /**
     * Not authenticated: the config is needed before anything else is sent.
     */
    fun fetchRemoteConfig(): NetworkResponse {
        return try {
            // The encryption key is taken from the instance at call time, so a test-environment
            // instance uses its debug key.
            val request = getBaseRequestBuilder(
                getBaseUriBuilder(sdkInstance).appendEncodedPath(CONFIG_API).build(),
                RequestType.GET,
                sdkInstance,
                NetworkDataEncryptionKey.from(sdkInstance),
                interceptorRequestHandlers,
                shouldAuthenticateRequest = false
            ).build()
            // The RestClient result is returned unchanged, whether success or failure.
            RestClient(request, sdkInstance).executeRequest()
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag fetchRemoteConfig() : " }
            // The empty body means callers can tell this local failure from a server one only by
            // the -100 code.
            ResponseFailure(-100, "")
        }
    }

    /**
     * requestId goes out in the MOE-REQUEST-ID header. Authentication is left at the builder's
     * default, while fetchRemoteConfig turns it off explicitly.
     */
    fun syncReports(requestId: String, batch: JsonObject): NetworkResponse {
        return try {
            val request = getBaseRequestBuilder(
                getBaseUriBuilder(sdkInstance).appendEncodedPath(REPORT_API).build(),
                RequestType.POST,
                sdkInstance,
                NetworkDataEncryptionKey.from(sdkInstance),
                interceptorRequestHandlers
            ).addHeader("MOE-REQUEST-ID", requestId)
                .addBody(batch)
                .build()
            RestClient(request, sdkInstance).executeRequest()
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag syncReports() : " }
            ResponseFailure(-100, "")
        }
    }
}

/**
 * Encoded paths added to the instance's base URI; appendEncodedPath keeps the slash unescaped.
 */
private const val CONFIG_API = "v1/sdk/config"

private const val REPORT_API = "v1/sdk/report"
