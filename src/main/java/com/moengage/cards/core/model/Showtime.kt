/*
 * Holds start and end show times as strings; with no defaults, decoded JSON must carry both keys.
 */
package com.moengage.cards.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

private const val START_TIME = "start_time"
private const val END_TIME = "end_time"

@Serializable
data class Showtime(@SerialName(START_TIME) val startTime: String, @SerialName(END_TIME) val endTime: String)
