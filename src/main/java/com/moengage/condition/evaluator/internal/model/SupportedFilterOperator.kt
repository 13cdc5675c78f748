package com.moengage.condition.evaluator.internal.model

/**
 * Operators that join the filters of a group, as written in its `filter_operator` key.
 */
internal enum class SupportedFilterOperator(val value: String) {
    /**
     * The lowercase value is what a filter_operator key holds, not the constant's name.
     */
    AND("and"),
    OR("or")
}
