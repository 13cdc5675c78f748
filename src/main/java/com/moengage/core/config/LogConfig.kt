package com.moengage.core.config

import kotlinx.serialization.Serializable

@Serializable
data class LogConfig(val level: Int = 3, val isEnabledForReleaseBuild: Boolean = false) {

    /**
     * Keeps release-build logging off when only a level is given.
     */
    constructor(level: Int) : this(level, false)

    companion object {
        @JvmStatic
        fun defaultConfig() = LogConfig(level = 3, isEnabledForReleaseBuild = false)
    }
}
