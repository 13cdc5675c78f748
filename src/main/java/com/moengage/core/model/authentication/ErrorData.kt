/*
 * Error details; the Jwt variant keeps the failing token, its identifier, a code and an optional
 * message.
 */
package com.moengage.core.model.authentication

sealed class ErrorData {
    abstract val message: String?

    data class Jwt(
        val code: JwtError,
        val token: String,
        val userIdentifier: String,
        override val message: String? = null
    ) : ErrorData()
}
