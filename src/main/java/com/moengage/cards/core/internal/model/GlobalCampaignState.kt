/*
 * Holds a card campaign's stored display state, encoded with kotlinx.serialization under the
 * snake_case keys declared below.
 */
package com.moengage.cards.core.internal.model

import com.moengage.core.internal.utils.currentSeconds
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

private const val SHOW_COUNT = "show_count"

private const val USER_ACTIVITY_IS_CLICKED = "is_clicked"

private const val FIRST_SEEN = "first_seen"

private const val FIRST_DELIVERED = "first_delivered"

/**
 * Keys missing on decode take the defaults: firstShown stays -1 until set, and firstReceived takes
 * the current time in seconds when the object is built.
 */
@Serializable
internal data class GlobalCampaignState(

    @SerialName(SHOW_COUNT)
    val showCounts: Map<String, Long> = mapOf(),

    @SerialName(USER_ACTIVITY_IS_CLICKED)
    val isClicked: Boolean = false,

    @SerialName(FIRST_SEEN)
    val firstShown: Long = -1L,

    @SerialName(FIRST_DELIVERED)
    val firstReceived: Long = currentSeconds()

)
