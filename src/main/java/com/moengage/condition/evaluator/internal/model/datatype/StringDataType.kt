package com.moengage.condition.evaluator.internal.model.datatype

import com.moengage.condition.evaluator.internal.getCaseSensitiveValue

/**
 * Holds the value in the form [getCaseSensitiveValue] gives it, so it compares with filter values
 * put through the same function.
 */
internal class StringDataType(value: String, caseSensitive: Boolean) : DataType<String> {

    /**
     * Converted once, here; getValue returns this form rather than the original string.
     */
    private val value = getCaseSensitiveValue(value, caseSensitive)

    override fun getValue(): String = value

    override fun isEqual(expected: String): Boolean = value == expected

    /**
     * An empty expected string matches every value, as it also does for startsWith and endsWith.
     */
    fun contains(expected: String): Boolean = value.contains(expected)

    fun startsWith(expected: String): Boolean = value.startsWith(expected)

    fun endsWith(expected: String): Boolean = value.endsWith(expected)
}
