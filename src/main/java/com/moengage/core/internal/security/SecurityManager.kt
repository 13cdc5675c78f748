package com.moengage.core.internal.security

import com.moengage.core.internal.utils.loadModuleHandler

/**
 * Gives access to the security module (encryption, JWT signing support), an artifact the app adds
 * to its build: core finds it by its class name, as it finds the other modules.
 */
internal object SecurityManager {

    private val handler: SecurityHandler? by lazy { loadModuleHandler<SecurityHandler>("com.moengage.core.internal.security.SecurityHandlerImpl") }

    fun hasModule(): Boolean = handler != null
}

/**
 * Implemented by the security module; core needs only its presence.
 */
interface SecurityHandler
