/*
 * Serializable holder for a custom base domain, with a factory that returns the default instance.
 */
package com.moengage.core.config

import kotlinx.serialization.Serializable

@Serializable
data class DomainConfig(
    val customBaseDomain: String
) {

    companion object {

        @JvmStatic
        fun defaultConfig() = DomainConfig(
            customBaseDomain = ""
        )
    }
}
