package com.moengage.core.internal.model.network

import com.moengage.core.internal.model.SdkInstance

/**
 * The payload encryption setting of an instance's requests, from its network data security
 * config (the debug key in a test environment).
 */
internal class NetworkDataEncryptionKey(val isEncryptionEnabled: Boolean, val encryptionKey: String) {

    companion object {
        /**
         * Picks the debug key in a test environment and the release key otherwise; the enabled
         * flag is taken from the config unchanged.
         */
        fun from(sdkInstance: SdkInstance): NetworkDataEncryptionKey =
            with(sdkInstance.initConfig.networkRequestConfig.networkDataSecurityConfig) {
                NetworkDataEncryptionKey(
                    isEncryptionEnabled,
                    if (sdkInstance.instanceMeta.isTestEnvironment) encryptionEncodedDebugKey else encryptionEncodedReleaseKey
                )
            }
    }
}
