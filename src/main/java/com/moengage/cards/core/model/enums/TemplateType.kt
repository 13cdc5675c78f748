/*
 * Template kinds, limited to the two values BASIC and ILLUSTRATION.
 */
package com.moengage.cards.core.model.enums

internal enum class TemplateType {
    BASIC,
    ILLUSTRATION
}
