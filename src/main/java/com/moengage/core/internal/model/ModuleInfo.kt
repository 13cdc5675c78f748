package com.moengage.core.internal.model

/**
 * A module in the app: its name, its version and whether it is enabled.
 */
data class ModuleInfo(val moduleName: String, val version: String, val isEnabled: Boolean)
