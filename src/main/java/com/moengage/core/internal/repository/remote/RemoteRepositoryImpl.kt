/*
 * Adapts ApiManager's NetworkResponse into NetworkResult. A config fetch success keeps the
 * response data, and a report sync success becomes ResultSuccess(true). Every failure is logged
 * with its error code and reduced to an empty ResultFailure, so callers see neither code nor body.
 */
package com.moengage.core.internal.repository.remote

import com.moengage.core.internal.model.NetworkResult
import com.moengage.core.internal.model.ResultFailure
import com.moengage.core.internal.model.ResultSuccess
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.rest.ResponseFailure
import com.moengage.core.internal.rest.ResponseSuccess
import kotlinx.serialization.json.JsonObject

internal class RemoteRepositoryImpl(
    private val sdkInstance: SdkInstance,
    private val apiManager: ApiManager
) : RemoteRepository {

    private val tag = "Core_RemoteRepositoryImpl"

    override fun fetchRemoteConfig(): NetworkResult {
        return when (val response = apiManager.fetchRemoteConfig()) {
            is ResponseSuccess -> ResultSuccess(response.data)
            is ResponseFailure -> failure("fetchRemoteConfig", response)
        }
    }

    override fun syncReports(requestId: String, batch: JsonObject): NetworkResult {
        return when (val response = apiManager.syncReports(requestId, batch)) {
            is ResponseSuccess -> ResultSuccess(true)
            is ResponseFailure -> failure("syncReports", response)
        }
    }

    /**
     * Logs, for example, "Core_RemoteRepositoryImpl syncReports() : Failed, code: -100" when
     * ApiManager caught an error. Server codes are logged the same way.
     */
    private fun failure(function: String, response: ResponseFailure): ResultFailure {
        sdkInstance.logger.log { "$tag $function() : Failed, code: ${response.errorCode}" }
        return ResultFailure()
    }
}
