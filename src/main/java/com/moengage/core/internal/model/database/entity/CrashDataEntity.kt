package com.moengage.core.internal.model.database.entity

/**
 * A row of CRASH_DATA; an id of -1 marks a crash that has no row yet.
 */
internal data class CrashDataEntity(val id: Long = -1, val trace: String, val time: Long, val crashId: Int)
