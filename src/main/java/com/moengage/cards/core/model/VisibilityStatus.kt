/*
 * Two-state visibility flag, SHOW or HIDDEN, with no third value.
 */
package com.moengage.cards.core.model

internal enum class VisibilityStatus {
    SHOW, HIDDEN
}
