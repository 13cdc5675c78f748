package com.moengage.core.internal.rest.interceptor

import com.moengage.core.internal.rest.InterceptorRequest
import com.moengage.core.internal.rest.InterceptorResponse

/**
 * One step of a request's chain: pre-processors, the call itself, then post-processors.
 */
internal interface Interceptor {

    /**
     * Calling chain.proceed runs the later steps. Not calling it skips them, including the server
     * call.
     */
    fun intercept(chain: Chain): InterceptorResponse

    interface Chain {

        fun interceptorRequest(): InterceptorRequest

        /**
         * Hands [interceptorRequest] to the next step and returns what the rest of the chain gave.
         */
        fun proceed(interceptorRequest: InterceptorRequest): InterceptorResponse

        fun debugLog(tag: String, log: String)
    }
}
