/*
 * Models a card's display rules (expiry, show limit, pinning, show window) for
 * kotlinx.serialization, using the private constants as JSON key names.
 */
package com.moengage.cards.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

private const val EXPIRE_AT = "expire_at"
private const val EXPIRE_AFTER_SEEN = "expire_after_seen"
private const val EXPIRE_AFTER_DELIVERED = "expire_after_delivered"
private const val MAX_TIMES_TO_SHOW = "max_times_to_show"
private const val IS_PINNED = "is_pin"
private const val SHOW_TIME = "show_time"

/**
 * Every property has a default, so JSON missing a key still decodes: numbers fall back to -1 and
 * pinning to false.
 */
@Serializable
data class DisplayControl(
    @SerialName(EXPIRE_AT) val expireAt: Long = -1L,
    @SerialName(EXPIRE_AFTER_SEEN) val expireAfterSeen: Long = -1L,
    @SerialName(EXPIRE_AFTER_DELIVERED) val expireAfterDelivered: Long = -1L,
    @SerialName(MAX_TIMES_TO_SHOW) val maxCount: Long = -1L,
    @SerialName(IS_PINNED) val isPinned: Boolean = false,
    @SerialName(SHOW_TIME) val showtime: Showtime = Showtime("", "")
)
