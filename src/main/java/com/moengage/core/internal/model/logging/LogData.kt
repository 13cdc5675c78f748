package com.moengage.core.internal.model.logging

/**
 * A named value printed after a log message.
 */
data class LogData(val key: String, val value: String)
