/*
 * Lists action kinds; NAVIGATE is the only value declared.
 */
package com.moengage.cards.core.model.enums

internal enum class ActionType {
    NAVIGATE
}
