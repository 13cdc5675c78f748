/*
 * Names the authentication mechanism an error concerns; JWT is the only value.
 */
package com.moengage.core.model.authentication

enum class AuthenticationType {
    JWT
}
