/*
 * Value categories; anything that is not a String, Number or Boolean maps to OTHER.
 */
package com.moengage.core.internal.model

enum class DataTypes {
    STRING,
    NUMBER,
    BOOLEAN,
    OTHER
}
