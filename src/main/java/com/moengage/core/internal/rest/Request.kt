/*
 * Holds a request's data in an immutable Request, which RequestBuilder assembles: callers set
 * headers and a body on the builder, and build() freezes them into a Request. Interceptors then
 * pass changed copies of that Request along the chain. build() never sets authenticationData, so
 * it stays null until an interceptor copies the request with it.
 */
package com.moengage.core.internal.rest

import android.net.Uri
import com.moengage.core.internal.model.network.NetworkDataEncryptionKey
import com.moengage.core.internal.rest.interceptor.InterceptorRequestHandler
import kotlinx.serialization.json.JsonObject

/**
 * A built request; interceptors pass on changed copies of it.
 */
internal data class Request(
    val uri: Uri,
    val requestType: RequestType,
    val headers: Map<String, String>,
    val requestBody: JsonObject?,
    val networkDataEncryptionKey: NetworkDataEncryptionKey,
    val interceptorRequestHandlers: Map<String, InterceptorRequestHandler>,
    val shouldAuthenticateRequest: Boolean,
    val authenticationData: NetworkAuthenticationData? = null
)

internal class RequestBuilder(
    private val uri: Uri,
    private val requestType: RequestType,
    private val networkDataEncryptionKey: NetworkDataEncryptionKey,
    private val interceptorRequestHandlers: Map<String, InterceptorRequestHandler>,
    private val shouldAuthenticateRequest: Boolean
) {
    /**
     * If addHeader is called twice with the same key, the later value replaces the earlier one.
     */
    private val headers = mutableMapOf<String, String>()

    private var requestBody: JsonObject? = null

    fun addHeader(key: String, value: String): RequestBuilder = apply { headers[key] = value }

    fun addBody(body: JsonObject): RequestBuilder = apply { requestBody = body }

    /**
     * The headers are copied with toMap, so changes made to the builder after build() do not reach
     * a Request that was already built.
     */
    fun build(): Request = Request(
        uri,
        requestType,
        headers.toMap(),
        requestBody,
        networkDataEncryptionKey,
        interceptorRequestHandlers,
        shouldAuthenticateRequest
    )
}
