package com.moengage.core.internal.model.database.entity

/**
 * A tracked event waiting to be batched: its row id, time and JSON details.
 */
internal data class DataPoint(val id: Long, val time: Long, val details: String)
