package com.moengage.core.internal.model.database.entity

/**
 * A row of SYNCED_CRASHES: the trace (or its hash) of a crash sent to the backend, and when.
 */
internal data class SyncedCrashEntity(val trace: String, val syncedTime: Long)
