package com.moengage.core.internal.model.network.authentication

/**
 * The backend's rejection of a request's authentication, with the token and user it was sent for.
 */
internal data class AuthenticationErrorResponse(
    val code: String,
    val token: String,
    val userIdentifier: String,
    val message: String?
)
