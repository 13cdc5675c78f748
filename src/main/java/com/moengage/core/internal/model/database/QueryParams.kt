package com.moengage.core.internal.model.database

/**
 * A query on one table; a limit of -1 reads every matching row.
 */
internal class QueryParams(
    val projection: Array<String>,
    val whereClause: WhereClause? = null,
    val sortOrder: String? = null,
    val limit: Int = -1
)
