/*
 * Runs one request through an ordered list of interceptors: authentication pre-processors, then
 * the server call, then authentication post-processors. An inner Chain walks that list, and each
 * interceptor gets the next link through proceed. shouldAuthenticate is checked once per call, and
 * both authentication helpers receive its result.
 */
package com.moengage.core.internal.rest

import com.moengage.core.LogLevel
import com.moengage.core.internal.authentication.addPostProcessorAuthenticationInterceptor
import com.moengage.core.internal.authentication.addPreProcessorAuthenticationInterceptor
import com.moengage.core.internal.authentication.shouldEnableAuthenticationForRequest
import com.moengage.core.internal.global.GlobalCache
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.rest.interceptor.AUTHENTICATION_HANDLER_KEY
import com.moengage.core.internal.rest.interceptor.CallServerInterceptor
import com.moengage.core.internal.rest.interceptor.Interceptor

/**
 * Runs a request through its interceptor chain; any error becomes a [ResponseFailure].
 */
internal class RestClient(private val request: Request, private val sdkInstance: SdkInstance) {

    private val tag = "Core_RestClient"

    fun executeRequest(): NetworkResponse {
        return try {
            val shouldAuthenticate = shouldAuthenticate()
            // The three additions run in this order. Pre-processors see the request before the
            // server call, and post-processors see the response after it.
            val interceptors = addPreProcessorAuthenticationInterceptor(sdkInstance, shouldAuthenticate, mutableListOf())
            interceptors.add(CallServerInterceptor())
            addPostProcessorAuthenticationInterceptor(sdkInstance, shouldAuthenticate, interceptors)
            val interceptorRequest = InterceptorRequest(request)
            // The chain starts at index 0 with the original request. The caller gets whatever
            // response comes back out of the first interceptor.
            Chain(interceptors, 0, interceptorRequest).proceed(interceptorRequest).networkResponse
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag executeRequest() : ${request.uri}" }
            // Any throw, including one from an interceptor, ends here as code -100 with an empty
            // message. The chain's end uses the same pair when no response was set.
            ResponseFailure(-100, "")
        }
    }

    /**
     * All three conditions must hold: the request carries a handler under
     * AUTHENTICATION_HANDLER_KEY, an application context is cached, and
     * shouldEnableAuthenticationForRequest agrees. A missing key or context returns false without
     * asking it.
     */
    private fun shouldAuthenticate(): Boolean {
        if (!request.interceptorRequestHandlers.containsKey(AUTHENTICATION_HANDLER_KEY)) return false
        val context = GlobalCache.applicationContext ?: return false
        return shouldEnableAuthenticationForRequest(context, sdkInstance, request.shouldAuthenticateRequest)
    }

    private inner class Chain(
        private val interceptors: List<Interceptor>,
        private val index: Int,
        private val interceptorRequest: InterceptorRequest
    ) : Interceptor.Chain {

        override fun interceptorRequest(): InterceptorRequest = interceptorRequest

        /**
         * Each step builds a new Chain one index further on. With 3 interceptors, for example,
         * proceed at index 3 ends the walk and returns the response carried in the request, or a
         * -100 failure if no interceptor attached one.
         */
        override fun proceed(interceptorRequest: InterceptorRequest): InterceptorResponse {
            if (index == interceptors.size) {
                return InterceptorResponse(interceptorRequest.response ?: ResponseFailure(-100, ""))
            }
            return interceptors[index].intercept(Chain(interceptors, index + 1, interceptorRequest))
        }

        override fun debugLog(tag: String, log: String) {
            sdkInstance.logger.log { "$tag $log" }
        }
    }
}
