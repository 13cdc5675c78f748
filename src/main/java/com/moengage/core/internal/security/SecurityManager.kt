package com.moengage.core.internal.security

import com.moengage.core.LogLevel
import com.moengage.core.internal.logger.Logger

/**
 * Gives access to the security module (encryption, JWT signing support), an artifact the app adds
 * to its build: core finds it by its class name, as it finds the other modules.
 */
internal object SecurityManager {

    private const val tag = "Core_SecurityManager"

    private val handler: SecurityHandler? by lazy {
        try {
            Class.forName("com.moengage.core.internal.security.SecurityHandlerImpl").getDeclaredConstructor().newInstance() as SecurityHandler
        } catch (t: Throwable) {
            Logger.print(LogLevel.INFO) { "$tag : Security module not found." }
            null
        }
    }

    fun hasModule(): Boolean = handler != null
}

/**
 * Implemented by the security module; core needs only its presence.
 */
interface SecurityHandler
