package com.moengage.core.internal.rest

/**
 * What an interceptor gets: the request and, once the call is made, its response.
 */
internal data class InterceptorRequest(
    val request: Request,
    val response: NetworkResponse? = null
)

/**
 * Returned up the chain; carries the response that reached the end of the chain.
 */
internal class InterceptorResponse(val networkResponse: NetworkResponse)
