/*
 * Holds one stat entry, serialized under the keys "t" and "cids"; the campaign id list defaults to
 * empty.
 */
package com.moengage.inapp.internal.model.stats

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class InAppStatEvent(
    @SerialName("t") val timeStamp: String,
    @SerialName("cids") val campaignIds: List<String> = listOf()
)
