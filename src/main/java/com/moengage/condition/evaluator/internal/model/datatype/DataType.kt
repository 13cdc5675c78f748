package com.moengage.condition.evaluator.internal.model.datatype

/**
 * A tracked or filter value of type [T] that can be compared.
 */
internal interface DataType<T> {

    /**
     * For some types this is the converted form, not the argument given to the constructor.
     */
    fun getValue(): T

    fun isEqual(expected: T): Boolean
}
