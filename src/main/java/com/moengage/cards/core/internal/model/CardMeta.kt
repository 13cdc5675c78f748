package com.moengage.cards.core.internal.model

import com.moengage.cards.core.model.CampaignState
import com.moengage.cards.core.model.DisplayControl
import kotlinx.serialization.json.JsonObject

/**
 * A stored card with its display controls and meta data read out of the campaign payload.
 */
internal data class CardMeta(
    val id: Long,
    val cardId: String,
    val category: String,
    val isPinned: Boolean,
    val campaignState: CampaignState,
    val deletionTime: Long,
    val displayControl: DisplayControl,
    val metaData: Map<String, Any>,
    val isNewCard: Boolean,
    val updatedTime: Long,
    val campaignPayload: JsonObject
)
