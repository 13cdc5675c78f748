/*
 * Holds a serializable registration flag; its default, callable statically from Java, turns
 * registration off.
 */
package com.moengage.core.config

import kotlin.jvm.JvmStatic
import kotlinx.serialization.Serializable

@Serializable
data class UserRegistrationConfig(
    val isRegistrationEnabled: Boolean
) {
    companion object {
        @JvmStatic
        fun defaultConfig() = UserRegistrationConfig(false)
    }
}
