/*
 * Wraps a tracked double so condition evaluation can compare it with a filter value by equality,
 * by less than, by greater than or by an inclusive range.
 */
package com.moengage.condition.evaluator.internal.model.datatype

internal class DoubleDataType(private val value: Double) : DataType<Double> {

    override fun getValue(): Double = value

    override fun isEqual(expected: Double): Boolean = value == expected

    fun isLessThan(expected: Double): Boolean = value < expected

    fun isGreaterThan(expected: Double): Boolean = value > expected

    /**
     * Both bounds are inclusive.
     */
    fun isInBetween(lowerRange: Double, upperRange: Double): Boolean = value in lowerRange..upperRange
}
