/*
 * An attribute's name and value, plus a type that defaults to GENERAL.
 */
package com.moengage.core.internal.model

/**
 * A tracked user attribute.
 */
data class Attribute(val name: String, val value: Any, val attributeType: AttributeType = AttributeType.GENERAL)

enum class AttributeType {
    GENERAL,
    DEVICE,
    PORTFOLIO
}
