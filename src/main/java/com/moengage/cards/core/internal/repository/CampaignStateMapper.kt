package com.moengage.cards.core.internal.repository

import com.moengage.cards.core.model.CampaignState
import org.json.JSONObject

/**
 * The JSON form of a card's campaign state, as stored and as handed to a hybrid framework.
 */
internal fun CampaignState.campaignStateToJson(): JSONObject =
    JSONObject()
        .put("localShowCount", localShowCount)
        .put("isClicked", isClicked)
        .put("firstReceived", firstReceived)
        .put("firstSeen", firstSeen)
        .put("totalShowCount", totalShowCount)

/**
 * getLong and getBoolean throw when a key is missing, so all five keys that campaignStateToJson
 * writes must be present.
 */
internal fun JSONObject.campaignStateFromJson(): CampaignState =
    CampaignState(
        localShowCount = getLong("localShowCount"),
        isClicked = getBoolean("isClicked"),
        firstReceived = getLong("firstReceived"),
        firstSeen = getLong("firstSeen"),
        totalShowCount = getLong("totalShowCount")
    )
