package com.moengage.core.internal.model.database.entity

/**
 * A report batch waiting to be sent: its row id and JSON payload.
 */
internal data class BatchEntity(val id: Long, val payload: String)
