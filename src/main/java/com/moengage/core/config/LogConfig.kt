/*
 * Serializable logging settings that pair a level with a release-build flag, defaulting to
 * LogLevel.INFO and false.
 */
package com.moengage.core.config

import com.moengage.core.LogLevel
import kotlinx.serialization.Serializable

@Serializable
data class LogConfig(val level: Int = LogLevel.INFO, val isEnabledForReleaseBuild: Boolean = false) {

    /**
     * Lets Java callers pass only a level, leaving the flag false.
     */
    constructor(level: Int) : this(level, false)

    companion object {
        @JvmStatic
        fun defaultConfig() = LogConfig(level = LogLevel.INFO, isEnabledForReleaseBuild = false)
    }
}
