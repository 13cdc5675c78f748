package com.moengage.core.internal.logger

import android.util.Log
import com.moengage.core.LogLevel
import com.moengage.core.config.LogConfig
import com.moengage.core.internal.model.logging.LogData

/**
 * Logs through Android's log when the level is enabled by the instance's [LogConfig].
 */
class Logger internal constructor(private val logConfig: () -> LogConfig) {

    fun log(
        logLevel: Int = LogLevel.DEBUG,
        throwable: Throwable? = null,
        logData: (() -> List<LogData>)? = null,
        message: () -> String
    ) {
        // The config is read on every call, so a level change applies without a new logger.
        write(logConfig().level, logLevel, throwable, logData, message)
    }

    companion object {

        private const val TAG = "SDK"

        /** The levels under the names module code reads from the logger; the scale is [LogLevel]'s. */
        const val ERROR = LogLevel.ERROR
        const val DEBUG = LogLevel.DEBUG

        /**
         * The static form, for code that has no instance; it uses the default log level.
         */
        fun print(
            logLevel: Int = LogLevel.DEBUG,
            throwable: Throwable? = null,
            logData: (() -> List<LogData>)? = null,
            message: () -> String
        ) {
            // Always uses the default level, whatever an instance has configured.
            write(LogConfig.defaultConfig().level, logLevel, throwable, logData, message)
        }

        private fun write(
            enabledLevel: Int,
            logLevel: Int,
            throwable: Throwable?,
            logData: (() -> List<LogData>)?,
            message: () -> String
        ) {
            // Any failure, including one thrown by message(), is swallowed, so logging never
            // throws into the caller.
            try {
                // A message is written only when its level number is at most the enabled one.
                if (logLevel > enabledLevel) return
                // Built only after the level check, so disabled logs never run the lambdas; data
                // is appended as " a: 1, b: 2".
                val text = message() + (logData?.invoke()?.joinToString(prefix = " ") { "${it.key}: ${it.value}" } ?: "")
                // Any level not listed is written as verbose.
                when (logLevel) {
                    LogLevel.ERROR -> Log.e(TAG, text, throwable)
                    LogLevel.WARN -> Log.w(TAG, text, throwable)
                    LogLevel.INFO -> Log.i(TAG, text, throwable)
                    LogLevel.DEBUG -> Log.d(TAG, text, throwable)
                    else -> Log.v(TAG, text, throwable)
                }
            } catch (ignored: Throwable) {
            }
        }
    }
}
