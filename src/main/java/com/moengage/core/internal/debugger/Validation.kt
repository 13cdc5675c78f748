package com.moengage.core.internal.debugger

import com.moengage.core.LogLevel
import com.moengage.core.internal.logger.Logger

/**
 * Reports [throwable] as an integration error when [condition] does not hold.
 */
internal fun validate(throwable: Throwable, condition: () -> Boolean = { false }) {
    // The default condition is false, so a call without one always logs the throwable.
    if (!condition()) {
        Logger.print(LogLevel.ERROR, throwable) { "Core_Validation validate() : ${throwable.message}" }
    }
}
