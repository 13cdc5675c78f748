/*
 * Enum of two visit kinds, new or returning, with no other data.
 */
package com.moengage.core.internal.model

enum class VisitType {
    NEW,
    RETURNING
}
