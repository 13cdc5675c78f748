package com.moengage.core.internal.model.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The session a report batch was tracked in. */
@Serializable
internal data class BatchSession(
    @SerialName("sid")
    val sessionId: String,
    @SerialName("st")
    val startTime: String
)

/** The traffic source of the batch's session. */
@Serializable
internal data class BatchSource(val source: String?)
