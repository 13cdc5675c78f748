/*
 * Serializable session attributes; campaignSource is null when the session has none.
 */
package com.moengage.core.internal.model

import kotlinx.serialization.Serializable

@Serializable
data class InSessionAttributes(
    val visitType: VisitType,
    val dayOfTheWeek: String,
    val timeOfTheDay: String,
    val campaignSource: String?
)
