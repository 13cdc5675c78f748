/*
 * Holds whether network payloads are encrypted and the encoded keys for debug and release builds.
 */
package com.moengage.core.config

import kotlinx.serialization.Serializable

@Serializable
data class NetworkDataSecurityConfig(
    val isEncryptionEnabled: Boolean,
    val encryptionEncodedDebugKey: String,
    val encryptionEncodedReleaseKey: String
) {
    companion object {
        /**
         * The default has encryption off.
         */
        @JvmStatic
        fun defaultConfig() = NetworkDataSecurityConfig(false, "", "")
    }
}
