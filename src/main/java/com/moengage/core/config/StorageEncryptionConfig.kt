/*
 * Holds a serializable flag for storage encryption, whose default turns encryption off.
 */
package com.moengage.core.config

import kotlinx.serialization.Serializable

@Serializable
data class StorageEncryptionConfig(
    val isEncryptionEnabled: Boolean
) {
    companion object {
        fun defaultConfig() = StorageEncryptionConfig(false)
    }
}
