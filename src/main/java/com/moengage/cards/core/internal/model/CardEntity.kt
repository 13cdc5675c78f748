package com.moengage.cards.core.internal.model

import com.moengage.cards.core.model.CampaignState
import com.moengage.cards.core.model.VisibilityStatus
import kotlinx.serialization.json.JsonObject

/**
 * A row of the cards table; an id of -1 marks a card that has no row yet.
 *
 * @param isDeleted true once the user deleted the card; it then stays out of every list.
 */
internal data class CardEntity(
    val id: Long,
    val cardId: String,
    val category: String,
    val lastUpdatedTime: Long,
    val campaignPayload: JsonObject,
    val isPinned: Boolean,
    val campaignState: CampaignState,
    val deletionTime: Long,
    val isNewCard: Boolean,
    val isDeleted: Boolean,
    val visibilityStatus: VisibilityStatus,
    val priority: Int
)
