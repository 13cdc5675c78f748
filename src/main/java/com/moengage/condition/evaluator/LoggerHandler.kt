package com.moengage.condition.evaluator

import android.util.Log

/**
 * Writes the evaluator's messages to Android's log; the message is built only when logged.
 */
internal object LoggerHandler {

    private const val TAG = "ConditionEvaluator"

    /**
     * The level defaults to DEBUG. message() runs on every call whatever the level, and throwable
     * may be null.
     */
    fun log(logLevel: LogLevel = LogLevel.DEBUG, throwable: Throwable? = null, message: () -> String) {
        when (logLevel) {
            LogLevel.ERROR -> Log.e(TAG, message(), throwable)
            LogLevel.DEBUG -> Log.d(TAG, message(), throwable)
        }
    }
}
