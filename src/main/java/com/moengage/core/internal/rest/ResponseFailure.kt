/*
 * Represents a failed network response as a NetworkResponse whose serial name is "failure",
 * carrying error code, message, headers and optional authentication data.
 */
package com.moengage.core.internal.rest

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("failure")
internal class ResponseFailure(
    val errorCode: Int,
    val errorMessage: String,
    override val responseHeaders: Map<String?, List<String>>,
    val authenticationData: NetworkAuthenticationData? = null
) : NetworkResponse() {

    /**
     * Builds a failure with empty headers and no authentication data.
     */
    constructor(errorCode: Int, errorMessage: String) : this(errorCode, errorMessage, emptyMap())
}
