package com.moengage.core.internal.model.database

/**
 * A selection with `?` placeholders and the values bound to them.
 */
internal class WhereClause(val clause: String, val arguments: Array<String>)
