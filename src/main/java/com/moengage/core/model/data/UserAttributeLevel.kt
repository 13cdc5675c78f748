package com.moengage.core.model.data

import kotlinx.serialization.Serializable

/**
 * Defines the scope or level at which a user attribute is recorded.
 */
@Serializable
enum class UserAttributeLevel {
    /**
     * Enum names are the serialized form, so renaming changes stored values.
     */
    PROJECT, // Used to record attributes at the project level.
    PORTFOLIO // Used to record attributes at the portfolio level.
}
