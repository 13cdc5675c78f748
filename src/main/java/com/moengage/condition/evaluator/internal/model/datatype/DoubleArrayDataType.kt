/*
 * Holds a list of DoubleDataType elements and tests it against another list or against one number
 * under an ArrayFilterType. The list form of isEqual needs equal sizes and a match for each
 * element. The scalar methods hand each element to the matching DoubleDataType comparison and fold
 * the results into one flag. With ALL_OF the flag marks a failing element and the result is its
 * negation; with ANY_OF it marks a passing element and is returned as is.
 */
package com.moengage.condition.evaluator.internal.model.datatype

import com.moengage.condition.evaluator.internal.model.ArrayFilterType

internal class DoubleArrayDataType(private val value: List<DoubleDataType>) : DataType<Any> {

    /**
     * The cast does not check element types, and a non-List argument throws ClassCastException.
     */
    override fun isEqual(expected: Any): Boolean = isEqual(expected as List<DoubleDataType>)

    override fun getValue(): List<DoubleDataType> = value

    /**
     * Each actual element is searched for linearly in expected, and matches are not consumed, so
     * one expected element can satisfy several actual ones.
     */
    fun isEqual(expected: List<DoubleDataType>): Boolean {
        if (getValue().size != expected.size) return false

        getValue().forEach { actualValue ->
            var index = 0
            while (index < expected.size && actualValue.getValue() != expected[index].getValue()) {
                index += 1
            }
            if (index < expected.size) {
                return@forEach
            } else {
                // Non-local return from the lambda: one unmatched element ends the whole method
                // with false.
                return false
            }
        }
        return true
    }

    /**
     * An empty list gives true under ALL_OF and false under ANY_OF, and any other filter type
     * leaves the flag unset and yields false. Example: [1.0, 2.0] with 2.0 is false under ALL_OF,
     * since 1.0 fails first, and true under ANY_OF, where 2.0 matches.
     */
    fun isEqual(expected: Double, arrayFilterType: ArrayFilterType): Boolean {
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
     * Same flag scheme as the scalar isEqual, with each element tested by isLessThan against
     * expected.
     */
    fun isLessThan(expected: Double, arrayFilterType: ArrayFilterType): Boolean {
        var invalidElementFound = false

        for (actualElement in getValue()) {
            when (arrayFilterType) {
                ArrayFilterType.ALL_OF -> {
                    if (actualElement.isLessThan(expected)) continue

                    invalidElementFound = true
                    break
                }

                ArrayFilterType.ANY_OF -> {
                    if (actualElement.isLessThan(expected)) {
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
     * Same flag scheme, with each element tested by isGreaterThan.
     */
    fun isGreaterThan(expected: Double, arrayFilterType: ArrayFilterType): Boolean {
        var invalidElementFound = false

        for (actualElement in getValue()) {
            when (arrayFilterType) {
                ArrayFilterType.ALL_OF -> {
                    if (actualElement.isGreaterThan(expected)) continue

                    invalidElementFound = true
                    break
                }

                ArrayFilterType.ANY_OF -> {
                    if (actualElement.isGreaterThan(expected)) {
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

    fun isInBetween(lowerRange: Double, upperRange: Double, arrayFilterType: ArrayFilterType): Boolean {
        var invalidElementFound = false

        // return@forEach only skips to the next element, so every element is visited; the flag is
        // never cleared once set, so results match the break-based methods.
        getValue().forEach { actualElement ->
            when (arrayFilterType) {
                ArrayFilterType.ALL_OF -> {
                    if (actualElement.isInBetween(lowerRange, upperRange)) return@forEach

                    invalidElementFound = true
                    return@forEach
                }

                ArrayFilterType.ANY_OF -> {
                    if (actualElement.isInBetween(lowerRange, upperRange)) {
                        invalidElementFound = true
                        return@forEach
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
