package com.moengage.core.internal.rest

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The credentials a request was sent with, kept on its failure so the handler can invalidate them.
 */
@Serializable
internal sealed class NetworkAuthenticationData {

    /**
     * The "jwt" serial name marks this subtype in serialized form, so changing it changes the
     * encoding.
     */
    @Serializable
    @SerialName("jwt")
    data class Jwt(val token: String, val identifier: String) : NetworkAuthenticationData()
}
