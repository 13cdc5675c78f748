package com.moengage.core.internal.model

/**
 * The host app's version.
 */
data class AppMeta(val versionName: String, val versionCode: Int)
