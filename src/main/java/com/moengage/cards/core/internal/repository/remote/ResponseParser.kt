/*
 * Turns the raw NetworkResponse values from ApiManager into NetworkResult values. Only the sync
 * response carries data: its body is parsed as JSON and the "data" member is decoded into
 * SyncData. Delete and stats responses become ResultSuccess(true) or a failure. Each
 * ResponseFailure becomes an empty ResultFailure, so its code and message are not passed on.
 */
package com.moengage.cards.core.internal.repository.remote

import com.moengage.cards.core.internal.model.SyncData
import com.moengage.core.LogLevel
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.NetworkResult
import com.moengage.core.internal.model.ResultFailure
import com.moengage.core.internal.model.ResultSuccess
import com.moengage.core.internal.rest.NetworkResponse
import com.moengage.core.internal.rest.ResponseFailure
import com.moengage.core.internal.rest.ResponseSuccess
import com.moengage.core.internal.utils.defaultJsonSerializer
import com.moengage.core.internal.utils.payloadParserJsonSerializer
import kotlinx.serialization.json.JsonObject

internal class ResponseParser(
    private val logger: Logger,
) {

    private val tag: String = "CardsCore_3.3.0_ResponseParser"

    /**
     * Parse errors are caught, logged, and reported as ResultFailure, the same as a failed
     * request.
     */
    fun parseSyncResponse(response: NetworkResponse): NetworkResult {
        return try {
            when (response) {
                is ResponseSuccess -> {
                    val responseJson = defaultJsonSerializer.decodeFromString(
                        deserializer = JsonObject.serializer(),
                        string = response.data,
                    )
                    // If "data" is absent, the lookup gives null and toString yields the text
                    // "null". That text cannot decode into SyncData, so the catch returns a
                    // failure.
                    val syncDataJson = responseJson["data"].toString()
                    val syncData = payloadParserJsonSerializer.decodeFromString<SyncData>(
                        string = syncDataJson,
                    )
                    ResultSuccess(syncData)
                }
                is ResponseFailure -> {
                    ResultFailure()
                }
            }
        } catch (t: Throwable) {
            logger.log(LogLevel.ERROR, t) {
                "$tag parseSyncResponse() : "
            }
            ResultFailure()
        }
    }

    /**
     * The body is never read. Any success is reported as ResultSuccess(true), whatever the server
     * returned.
     */
    fun parseDeleteResponse(response: NetworkResponse): NetworkResult {
        return when (response) {
            is ResponseSuccess -> {
                ResultSuccess(true)
            }
            is ResponseFailure -> {
                ResultFailure()
            }
        }
    }

    /**
     * Nothing here parses, so unlike parseSyncResponse no try is needed.
     */
    fun parseStatsSyncResponse(response: NetworkResponse): NetworkResult {
        return when (response) {
            is ResponseSuccess -> {
                ResultSuccess(true)
            }
            is ResponseFailure -> {
                ResultFailure()
            }
        }
    }
}
