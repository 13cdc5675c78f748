/*
 * Serializable network authorization settings made of a JWT flag and an all-users flag, both false
 * in defaultConfig.
 */
package com.moengage.core.config

import kotlinx.serialization.Serializable

@Serializable
data class NetworkAuthorizationConfig @JvmOverloads constructor(
    val isJwtEnabled: Boolean,
    val shouldEnableForAllUsers: Boolean = false
) {
    companion object {
        @JvmStatic
        fun defaultConfig() = NetworkAuthorizationConfig(isJwtEnabled = false, shouldEnableForAllUsers = false)
    }
}
