package com.moengage.core.internal.model.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The user a request is made for: unique id and identities, and the identities before a change.
 */
@Serializable
data class UserIdentifiers(
    val uid: String?,
    @SerialName("user_identities")
    val identities: Map<String, String>?,
    @SerialName("previous_user_identities")
    val previousIdentities: Map<String, String>? = null
)
