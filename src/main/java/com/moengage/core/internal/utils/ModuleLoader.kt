package com.moengage.core.internal.utils

import com.moengage.core.LogLevel
import com.moengage.core.internal.logger.Logger

/**
 * The handler a module ships under [className], or null when the app doesn't have the module.
 */
internal inline fun <reified T> loadModuleHandler(className: String): T? = try {
    // The class needs an accessible no-argument constructor. Any failure, not just a missing
    // class, gives null.
    Class.forName(className).getDeclaredConstructor().newInstance() as T
} catch (t: Throwable) {
    Logger.print(LogLevel.INFO) { "Core_ModuleLoader loadModuleHandler() : $className not found." }
    null
}
