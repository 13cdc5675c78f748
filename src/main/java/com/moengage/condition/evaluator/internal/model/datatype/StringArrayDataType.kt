/*
 * Holds a list of StringDataType elements and matches it against another list or one string under
 * an ArrayFilterType. Each scalar method runs the corresponding StringDataType test per element.
 * It stops at the first element that decides the outcome: a failure under ALL_OF or a success
 * under ANY_OF. The flag is negated for ALL_OF and returned as is otherwise, so an empty list
 * gives true for ALL_OF and false for ANY_OF.
 */
package com.moengage.condition.evaluator.internal.model.datatype

import com.moengage.condition.evaluator.internal.model.ArrayFilterType

internal class StringArrayDataType(private val values: List<StringDataType>) : DataType<Any> {

    /**
     * The cast does not check element types, and a non-List argument throws ClassCastException.
     */
    override fun isEqual(expected: Any): Boolean = isEqual(expected as List<StringDataType>)

    override fun getValue(): List<StringDataType> = values

    /**
     * Sizes must agree, then each actual element needs an equal value somewhere in expected, and
     * an expected element may be matched more than once. Example: ["a","b"] against ["b","a"] is
     * true, and against ["a","c"] is false once "b" finds no match.
     */
    fun isEqual(expected: List<StringDataType>): Boolean {
        if (getValue().size != expected.size) return false

        getValue().forEach { actualValue ->
            var index = 0
            while (index < expected.size && actualValue.getValue() != expected[index].getValue()) {
                index++
            }
            if (index < expected.size) {
                return@forEach
            } else {
                // Non-local return: the first unmatched element ends the method with false.
                return false
            }
        }
        return true
    }

    /**
     * Unlike the other scalar methods, this defaults to ANY_OF; for example ["x","y"] with "y" is
     * true.
     */
    fun isEqual(expected: String, arrayFilterType: ArrayFilterType = ArrayFilterType.ANY_OF): Boolean {
        var invalidElementFound = false

        for (actualElement in getValue()) {
            when (arrayFilterType) {
                ArrayFilterType.ALL_OF -> {
                    if (actualElement.isEqual(expected)) continue

                    invalidElementFound = true
                    break
                }

                ArrayFilterType.ANY_OF -> {
                    if (actualElement.isEqual(expected)) {
                        invalidElementFound = true
                        break
                    }
                }

                else -> {}
            }
        }

        return if (arrayFilterType == ArrayFilterType.ALL_OF) {
            !invalidElementFound
        } else {
            invalidElementFound
        }
    }

    /**
     * contains, startsWith and endsWith follow the same flag scheme. For a filter type other than
     * ALL_OF or ANY_OF the loop does nothing and the result is false.
     */
    fun contains(expected: String, arrayFilterType: ArrayFilterType): Boolean {
        var invalidElementFound = false

        for (actualElement in getValue()) {
            when (arrayFilterType) {
                ArrayFilterType.ALL_OF -> {
                    if (actualElement.contains(expected)) continue

                    invalidElementFound = true
                    break
                }

                ArrayFilterType.ANY_OF -> {
                    if (actualElement.contains(expected)) {
                        invalidElementFound = true
                        break
                    }
                }

                else -> {}
            }
        }

        return if (arrayFilterType == ArrayFilterType.ALL_OF) {
            !invalidElementFound
        } else {
            invalidElementFound
        }
    }

    fun startsWith(expected: String, arrayFilterType: ArrayFilterType): Boolean {
        var invalidElementFound = false

        for (actualElement in getValue()) {
            when (arrayFilterType) {
                ArrayFilterType.ALL_OF -> {
                    if (actualElement.startsWith(expected)) continue

                    invalidElementFound = true
                    break
                }

                ArrayFilterType.ANY_OF -> {
                    if (actualElement.startsWith(expected)) {
                        invalidElementFound = true
                        break
                    }
                }

                else -> {}
            }
        }

        return if (arrayFilterType == ArrayFilterType.ALL_OF) {
            !invalidElementFound
        } else {
            invalidElementFound
        }
    }

    fun endsWith(expected: String, arrayFilterType: ArrayFilterType): Boolean {
        var invalidElementFound = false

        for (actualElement in getValue()) {
            when (arrayFilterType) {
                ArrayFilterType.ALL_OF -> {
                    if (actualElement.endsWith(expected)) continue

                    invalidElementFound = true
                    break
                }

                ArrayFilterType.ANY_OF -> {
                    if (actualElement.endsWith(expected)) {
                        invalidElementFound = true
                        break
                    }
                }

                else -> {}
            }
        }

        return if (arrayFilterType == ArrayFilterType.ALL_OF) {
            !invalidElementFound
        } else {
            invalidElementFound
        }
    }
}
