package com.moengage.core.internal.rest.interceptor

/**
 * Key of the [com.moengage.core.internal.authorization.AuthenticationHandler] in a request's
 * handler map; a request is authorised only when its map holds one.
 */
internal const val AUTHENTICATION_HANDLER_KEY = "AUTHENTICATION"

/**
 * A handler that a request's interceptors work with, kept in the request by name.
 */
interface InterceptorRequestHandler
