/*
 * Models the JSON body of a frequency-capping user-activity request. Query parameters and
 * frequency data are carried as untyped JSON objects, while user identifiers are optional and
 * default to null.
 */
package com.moengage.inapp.internal.model.network

import com.moengage.core.internal.model.network.UserIdentifiers
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
internal class FrequencyCappingUserActivityPayload(
    @SerialName("query_params") val queryParams: JsonObject,
    @SerialName("identifiers") val userIdentifiers: UserIdentifiers? = null,
    @SerialName("frequency_data") val frequencyCappingData: JsonObject
)
