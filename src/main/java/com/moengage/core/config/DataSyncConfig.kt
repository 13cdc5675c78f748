package com.moengage.core.config

import kotlinx.serialization.Serializable

/**
 * Module configuration; the SDK code in this project reads none of its settings.
 */
@Serializable
class DataSyncConfig {
    companion object {
        @JvmStatic
        fun defaultConfig() = DataSyncConfig()
    }
}
