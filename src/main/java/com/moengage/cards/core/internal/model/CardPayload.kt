package com.moengage.cards.core.internal.model

import com.moengage.cards.core.model.DisplayControl
import kotlinx.serialization.json.JsonObject

/**
 * A card of a sync response; [campaignPayload] is the whole card object as received.
 */
internal data class CardPayload(
    val cardId: String,
    val displayControl: DisplayControl,
    val globalCampaignState: GlobalCampaignState,
    val campaignPayload: JsonObject
)
