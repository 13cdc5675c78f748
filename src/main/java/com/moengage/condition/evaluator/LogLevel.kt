package com.moengage.condition.evaluator

/**
 * Levels at which [LoggerHandler] writes to Android's log.
 */
internal enum class LogLevel {
    /**
     * Only these two levels exist: ERROR goes to Log.e and DEBUG to Log.d.
     */
    ERROR,
    DEBUG
}
