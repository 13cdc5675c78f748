/*
 * Sends the cards module's three POST calls: fetching cards, deleting cards, and uploading user
 * activity stats. Each method builds the endpoint from the SDK base URI plus a fixed relative
 * path. It then creates a base request with the request's network data encryption key and the
 * interceptor handlers, adds the payload as a JSON object body, and runs it through RestClient.
 * Any throwable raised while building or executing is logged and becomes ResponseFailure(-100,
 * ""). Callers therefore receive a NetworkResponse rather than an exception, and pass it to
 * ResponseParser.
 */
package com.moengage.cards.core.internal.repository.remote

import com.moengage.cards.core.internal.model.StatsPayload
import com.moengage.cards.core.internal.model.network.DeleteCardsPayload
import com.moengage.cards.core.internal.model.network.DeleteRequest
import com.moengage.cards.core.internal.model.network.StatsRequest
import com.moengage.cards.core.internal.model.network.SyncCardsPayload
import com.moengage.cards.core.internal.model.network.SyncRequest
import com.moengage.core.LogLevel
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.rest.NetworkResponse
import com.moengage.core.internal.rest.RequestType
import com.moengage.core.internal.rest.ResponseFailure
import com.moengage.core.internal.rest.RestClient
import com.moengage.core.internal.rest.interceptor.InterceptorRequestHandler
import com.moengage.core.internal.utils.getBaseRequestBuilder
import com.moengage.core.internal.utils.getBaseUriBuilder
import com.moengage.core.internal.utils.defaultJsonSerializer
import kotlinx.serialization.json.JsonObject

/**
 * Keeps no mutable state. The same interceptor map is handed to every request built here.
 */
internal class ApiManager(
    private val sdkInstance: SdkInstance,
    private val interceptorRequestHandlers: Map<String, InterceptorRequestHandler>,
) {

    private val tag: String = "CardsCore_3.3.0_ApiManager"

    /**
     * SyncRequest supplies both the body and the encryption key. The raw result is turned into
     * SyncData by ResponseParser.parseSyncResponse.
     */
    fun syncCards(syncRequest: SyncRequest): NetworkResponse {
        return try {
            val endpoint = getBaseUriBuilder(sdkInstance)
                .appendEncodedPath(SYNC_CARDS)
                .build()

            val baseRequest = getBaseRequestBuilder(
                endpoint,
                RequestType.POST,
                sdkInstance,
                syncRequest.networkDataEncryptionKey,
                interceptorRequestHandlers,
            ).addBody(
                defaultJsonSerializer.encodeToJsonElement(
                    serializer = SyncCardsPayload.serializer(),
                    value = syncRequest.payload,
                ) as JsonObject,
            ).build()

            RestClient(baseRequest, sdkInstance).executeRequest()
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) {
                "$tag syncCards() : "
            }
            // All three methods return this same code and empty message when they catch a
            // throwable.
            ResponseFailure(-100, "")
        }
    }

    /**
     * Posts DeleteCardsPayload to the delete path. parseDeleteResponse only checks whether the
     * result is a success or a failure.
     */
    fun deleteCards(deleteRequest: DeleteRequest): NetworkResponse {
        return try {
            val endpoint = getBaseUriBuilder(sdkInstance)
                .appendEncodedPath(DELETE_CARDS)
                .build()

            val baseRequest = getBaseRequestBuilder(
                endpoint,
                RequestType.POST,
                sdkInstance,
                deleteRequest.networkDataEncryptionKey,
                interceptorRequestHandlers,
            ).addBody(
                defaultJsonSerializer.encodeToJsonElement(
                    serializer = DeleteCardsPayload.serializer(),
                    value = deleteRequest.payload,
                ) as JsonObject,
            ).build()

            RestClient(baseRequest, sdkInstance).executeRequest()
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) {
                "$tag deleteCards() : "
            }
            ResponseFailure(-100, "")
        }
    }

    /**
     * Posts StatsPayload to the user activity path, following the same build, execute and catch
     * steps as syncCards.
     */
    fun syncStats(statsRequest: StatsRequest): NetworkResponse {
        return try {
            val endpoint = getBaseUriBuilder(sdkInstance)
                .appendEncodedPath(SYNC_USER_ACTIVITY)
                .build()

            val baseRequest = getBaseRequestBuilder(
                endpoint,
                RequestType.POST,
                sdkInstance,
                statsRequest.networkDataEncryptionKey,
                interceptorRequestHandlers,
            ).addBody(
                defaultJsonSerializer.encodeToJsonElement(
                    serializer = StatsPayload.serializer(),
                    value = statsRequest.payload,
                ) as JsonObject,
            ).build()

            RestClient(baseRequest, sdkInstance).executeRequest()
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) {
                "$tag syncStats() : "
            }
            ResponseFailure(-100, "")
        }
    }
}

/**
 * These paths are added with appendEncodedPath, so they are not percent-encoded again and must
 * already be URL-safe.
 */
private const val SYNC_CARDS = "v1/cards/get"

private const val SYNC_USER_ACTIVITY = "v1/cards/user"

private const val DELETE_CARDS = "v1/cards/user/delete"
