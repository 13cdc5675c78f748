package com.moengage.core.internal.security

/**
 * Gives access to the security module (encryption, JWT signing support). No security module
 * ships with this project, so every feature that needs it is reported as unavailable.
 */
internal object SecurityManager {
    fun hasModule(): Boolean = false
}
