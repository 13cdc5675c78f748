/*
 * The HTTP methods a request can use; each name is set as the connection's request method.
 */
package com.moengage.core.internal.rest

internal enum class RequestType {
    GET,
    POST
}
