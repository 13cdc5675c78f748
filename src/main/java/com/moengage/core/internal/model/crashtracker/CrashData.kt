package com.moengage.core.internal.model.crashtracker

/**
 * A stored crash as it is reported.
 */
internal data class CrashData(val id: Long, val crashStackTrace: String, val crashTime: Long, val crashCount: Int)
