/*
 * Updates authentication state from the response already attached to the chain's request, then
 * always passes that same request on down the chain. A success resets the failure count. A 401 or
 * 403 that carries the auth error header hands its authentication data to the handler. Any other
 * response is only logged.
 */
package com.moengage.core.internal.rest.interceptor

import com.moengage.core.internal.authorization.AuthenticationHandler
import com.moengage.core.internal.rest.InterceptorResponse
import com.moengage.core.internal.rest.ResponseFailure
import com.moengage.core.internal.rest.ResponseSuccess
import java.security.InvalidKeyException

internal class AuthorizationFailureInterceptor(
    private val authenticationHandler: AuthenticationHandler
) : Interceptor {

    private val tag = "Core_RestClient_AuthorizationFailureInterceptor"

    @Throws(InvalidKeyException::class)
    override fun intercept(chain: Interceptor.Chain): InterceptorResponse {
        chain.debugLog(tag, "intercept(): Will Retry to authorize request if required ")
        when (val response = chain.interceptorRequest().response) {
            is ResponseSuccess -> {
                authenticationHandler.resetFailureCount()
            }
            is ResponseFailure -> {
                // Both checks must pass: a 401 without the header, or a 500 with it, changes
                // nothing here.
                if (response.errorCode in arrayOf(401, 403)
                    && response.responseHeaders.contains("MOENGAGE-AUTH-ERROR-CODE")
                ) {
                    chain.debugLog(tag, "intercept(): API Unauthorised response, try to authorize device")
                    // If the failure has no authentication data, the handler is not called.
                    response.authenticationData?.let { authenticationData ->
                        authenticationHandler.onAuthenticationFailure(authenticationData)
                    }
                }
            }
            else -> {
                chain.debugLog(tag, "intercept(): API Unknown response")
            }
        }
        return chain.proceed(interceptorRequest = chain.interceptorRequest())
    }
}
