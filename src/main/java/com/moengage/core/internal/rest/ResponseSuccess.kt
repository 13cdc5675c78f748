/*
 * Represents a successful network response as a NetworkResponse with serial name "success",
 * holding the body string and headers.
 */
package com.moengage.core.internal.rest

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("success")
internal class ResponseSuccess(
    val data: String,
    override val responseHeaders: Map<String?, List<String>>
) : NetworkResponse() {

    /**
     * Builds a success with empty headers.
     */
    constructor(data: String) : this(data, emptyMap())
}
