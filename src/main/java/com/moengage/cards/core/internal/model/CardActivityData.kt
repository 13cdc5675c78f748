package com.moengage.cards.core.internal.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One card's stats in a stats request; null values are left out.
 */
@Serializable
internal data class CardActivityData(
    @SerialName("card_id")
    val cardId: String,
    @SerialName("show_count")
    val showCount: Long?,
    @SerialName("first_delivered")
    val firstReceived: Long?,
    @SerialName("first_seen")
    val firstSeen: Long?,
    @SerialName("is_clicked")
    val isClickedOnBadge: Boolean?
)
