package com.moengage.core

/**
 * The one level scale of the SDK's logs: a message is printed when its level is at most the
 * configured [com.moengage.core.config.LogConfig.level].
 */
object LogLevel {
    /**
     * Higher numbers are more verbose; keep this order when adding levels.
     */
    const val NO_LOG = 0
    const val ERROR = 1
    const val WARN = 2
    const val INFO = 3
    const val DEBUG = 4
    const val VERBOSE = 5
}
