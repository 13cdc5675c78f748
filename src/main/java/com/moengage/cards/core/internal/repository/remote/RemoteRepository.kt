/*
 * Declares the three cards backend calls: fetching cards, reporting deleted cards and sending
 * stats. Each takes its request model and returns a NetworkResult that RemoteRepositoryImpl builds
 * by parsing the API response.
 */
package com.moengage.cards.core.internal.repository.remote

import com.moengage.cards.core.internal.model.network.DeleteRequest
import com.moengage.cards.core.internal.model.network.StatsRequest
import com.moengage.cards.core.internal.model.network.SyncRequest
import com.moengage.core.internal.model.NetworkResult

/**
 * The cards backend calls; each result is a [com.moengage.core.internal.model.ResultSuccess] or a
 * [com.moengage.core.internal.model.ResultFailure].
 */
internal interface RemoteRepository {

    fun syncCards(syncRequest: SyncRequest): NetworkResult

    fun syncDeletedCards(deleteRequest: DeleteRequest): NetworkResult

    fun syncStats(statsRequest: StatsRequest): NetworkResult
}
