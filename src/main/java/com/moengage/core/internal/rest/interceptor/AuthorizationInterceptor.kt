/*
 * Wraps the rest of the chain. Before proceeding, it copies the request with an Authorization
 * header and the JWT it used, but only while the handler's token is active. After the chain
 * returns, it inspects failures. Every response, failed or not, is returned unchanged.
 */
package com.moengage.core.internal.rest.interceptor

import com.moengage.core.internal.authorization.AuthenticationHandler
import com.moengage.core.internal.model.network.authentication.AuthenticationErrorResponse
import com.moengage.core.internal.rest.InterceptorRequest
import com.moengage.core.internal.rest.InterceptorResponse
import com.moengage.core.internal.rest.NetworkAuthenticationData
import com.moengage.core.internal.rest.ResponseFailure
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * A failure is reported only when this header is present, and its first value becomes the reported
 * error code.
 */
private const val AUTH_ERROR_CODE_HEADER = "MOENGAGE-AUTH-ERROR-CODE"

/**
 * Sends the active JWT as a bearer token, and tells the error listener when the backend rejects
 * the request's authentication.
 */
internal class AuthorizationInterceptor(
    private val authenticationHandler: AuthenticationHandler
) : Interceptor {

    private val tag = "Core_RestClient_AuthorizationInterceptor"

    override fun intercept(chain: Interceptor.Chain): InterceptorResponse {
        var request = chain.interceptorRequest().request
        val tokenData = authenticationHandler.getTokenData()
        if (tokenData != null && authenticationHandler.isTokenActive()) {
            chain.debugLog(tag, "intercept(): Adding the token for ${tokenData.userIdentifier}")
            request = request.copy(
                headers = request.headers + ("Authorization" to "Bearer ${tokenData.token}"),
                authenticationData = NetworkAuthenticationData.Jwt(tokenData.token, tokenData.userIdentifier)
            )
        } else {
            chain.debugLog(tag, "intercept(): No active token")
        }
        // A fresh InterceptorRequest with no response is passed on, because this step runs before
        // the server call.
        val response = chain.proceed(InterceptorRequest(request))
        // Successes go straight back without any checks.
        val failure = response.networkResponse as? ResponseFailure ?: return response
        val errorCode = failure.responseHeaders[AUTH_ERROR_CODE_HEADER]?.firstOrNull()
        // Both conditions are needed to notify: a 401 without the header, or a 500 with it, passes
        // through silently.
        if (failure.errorCode in arrayOf(401, 403) && errorCode != null) {
            // This reads the local copy, so it is null when no active token was added. In that
            // case the report carries an empty token and identifier.
            val sentToken = request.authenticationData as? NetworkAuthenticationData.Jwt
            authenticationHandler.notifyOnFailure(
                AuthenticationErrorResponse(
                    code = errorCode,
                    token = sentToken?.token ?: "",
                    userIdentifier = sentToken?.identifier ?: "",
                    message = runCatching {
                        // Parses the error body for a top-level message string. A non-JSON body, a
                        // missing field or a non-primitive field gives a null message instead of
                        // throwing.
                        Json.parseToJsonElement(failure.errorMessage).jsonObject["message"]?.jsonPrimitive?.contentOrNull
                    }.getOrNull()
                )
            )
        }
        return response
    }
}
