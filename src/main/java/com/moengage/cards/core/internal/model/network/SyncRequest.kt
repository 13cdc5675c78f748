/*
 * Pairs a SyncCardsPayload with an existing BaseRequest, which is handed to the superclass
 * constructor.
 */
package com.moengage.cards.core.internal.model.network

import com.moengage.core.internal.model.network.BaseRequest

private const val LAST_UPDATED_TIME = "last_updated_time"

private const val PREV_SYNC_CARD_IDS = "prev_sync_card_ids"

private const val PLATFORMS = "platforms"

internal class SyncRequest(baseRequest: BaseRequest, val payload: SyncCardsPayload) : BaseRequest(baseRequest)
