/*
 * Models the serialized body of an in-app metadata request. It holds raw JSON query parameters and
 * the in-session user attributes, plus test data and identifiers that default to null when not
 * supplied.
 */
package com.moengage.inapp.internal.model.network

import com.moengage.core.internal.model.InSessionAttributes
import com.moengage.core.internal.model.network.UserIdentifiers
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * The constructor is internal, so code outside this module can read these fields but cannot create
 * instances directly.
 */
@Serializable
data class InAppMetaPayload internal constructor(
    @SerialName("query_params")
    val queryParams: JsonObject,

    @SerialName("test_data")
    val testData: JsonObject? = null,

    @SerialName("user_session_attributes")
    val userSessionAttributes: InSessionAttributes,

    val identifiers: UserIdentifiers? = null
)
