/*
 * Serializable enum of two integration partners, encoded by their constant names.
 */
package com.moengage.core.model

import kotlinx.serialization.Serializable

@Serializable
enum class IntegrationPartner {
    SEGMENT,
    M_PARTICLE
}
