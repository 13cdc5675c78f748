/*
 * Sends each cards request through ApiManager and hands the raw response to the matching
 * ResponseParser method, so every NetworkResult returned here comes from the parser. The SDK
 * instance is used only to give the parser its logger and is not kept.
 */
package com.moengage.cards.core.internal.repository.remote

import com.moengage.cards.core.internal.model.network.DeleteRequest
import com.moengage.cards.core.internal.model.network.StatsRequest
import com.moengage.cards.core.internal.model.network.SyncRequest
import com.moengage.core.internal.model.NetworkResult
import com.moengage.core.internal.model.SdkInstance

internal class RemoteRepositoryImpl(
    private val apiManager: ApiManager,
    sdkInstance: SdkInstance
) : RemoteRepository {

    /**
     * Created once and shared by all three calls.
     */
    private val responseParser = ResponseParser(sdkInstance.logger)

    override fun syncCards(syncRequest: SyncRequest): NetworkResult =
        responseParser.parseSyncResponse(apiManager.syncCards(syncRequest))

    override fun syncDeletedCards(deleteRequest: DeleteRequest): NetworkResult =
        responseParser.parseDeleteResponse(apiManager.deleteCards(deleteRequest))

    override fun syncStats(statsRequest: StatsRequest): NetworkResult =
        responseParser.parseStatsSyncResponse(apiManager.syncStats(statsRequest))
}
