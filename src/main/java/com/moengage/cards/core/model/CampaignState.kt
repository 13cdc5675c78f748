package com.moengage.cards.core.model

/**
 * How a card has been seen and used: counts on this install and in total, first receipt and first
 * show in seconds (-1 when never shown).
 */
internal data class CampaignState(
    var localShowCount: Long,
    var isClicked: Boolean,
    var firstReceived: Long,
    var firstSeen: Long,
    var totalShowCount: Long
)
