/*
 * Authentication input; the Jwt variant pairs a token with its user identifier.
 */
package com.moengage.core.model.authentication

sealed class AuthenticationData {
    data class Jwt(val token: String, val userIdentifier: String) : AuthenticationData()
}
