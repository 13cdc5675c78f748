/*
 * Holds the app state and request time that the test in-app payload nests as its meta object.
 */
package com.moengage.inapp.internal.model.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class TestInAppMetaData(
    val appState: String,
    @SerialName("request_time") val requestTime: String,
)
