/*
 * Wraps the encryption setting in a serializable security config whose default keeps encryption
 * off.
 */
package com.moengage.core.config

import kotlinx.serialization.Serializable

@Serializable
data class StorageSecurityConfig(
    val storageEncryptionConfig: StorageEncryptionConfig
) {
    companion object {
        fun defaultConfig() = StorageSecurityConfig(StorageEncryptionConfig.defaultConfig())
    }
}
