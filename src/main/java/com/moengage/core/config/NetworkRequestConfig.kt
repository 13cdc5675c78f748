package com.moengage.core.config

import kotlinx.serialization.Serializable

/**
 * Network settings of an instance; [domainConfig] names the backend's base domain.
 */
@Serializable
data class NetworkRequestConfig(
    val networkDataSecurityConfig: NetworkDataSecurityConfig = NetworkDataSecurityConfig.defaultConfig(),
    val networkAuthorizationConfig: NetworkAuthorizationConfig = NetworkAuthorizationConfig.defaultConfig(),
    val domainConfig: DomainConfig = DomainConfig.defaultConfig()
) {
    /**
     * Equals the no-argument constructor: each part takes its own defaultConfig.
     */
    companion object {
        @JvmStatic
        fun defaultConfig() = NetworkRequestConfig()
    }
}
