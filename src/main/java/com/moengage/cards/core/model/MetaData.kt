package com.moengage.cards.core.model

import org.json.JSONObject

/**
 * Display state of a card; isPinned and deletionTime change when the card is clicked or first seen.
 *
 * @param deletionTime seconds after which the card expires, -1 when it never does.
 * @param metaData the campaign's meta data, added to the card's events.
 * @param campaignPayload the card campaign as received.
 */
internal data class MetaData(
    var isPinned: Boolean,
    val campaignState: CampaignState,
    var deletionTime: Long,
    val displayControl: DisplayControl,
    val metaData: Map<String, Any>,
    val isNewCard: Boolean,
    val updatedTime: Long,
    val campaignPayload: JSONObject
)
