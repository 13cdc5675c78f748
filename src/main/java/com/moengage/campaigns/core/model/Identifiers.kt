/*
 * Serializable user identifiers where uid keeps its name and userIdentities maps to
 * "user_identities".
 */
package com.moengage.campaigns.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class Identifiers(
    val uid: String? = null,
    @SerialName("user_identities")
    val userIdentities: Map<String, String>? = null,
)
