/*
 * Declares the core backend calls, each returning a NetworkResult instead of a raw
 * NetworkResponse.
 */
package com.moengage.core.internal.repository.remote

import com.moengage.core.internal.model.NetworkResult
import kotlinx.serialization.json.JsonObject

internal interface RemoteRepository {

    /**
     * [com.moengage.core.internal.model.ResultSuccess] holds the config JSON.
     */
    fun fetchRemoteConfig(): NetworkResult

    fun syncReports(requestId: String, batch: JsonObject): NetworkResult
}
