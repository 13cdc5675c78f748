package com.moengage.inapp.internal.model

/**
 * The margins of a view around its four sides.
 */
internal data class Margin(
    val left: Double,
    val right: Double,
    val top: Double,
    val bottom: Double,
)
