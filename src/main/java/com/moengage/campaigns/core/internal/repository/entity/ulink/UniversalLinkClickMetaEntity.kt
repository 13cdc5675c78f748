/*
 * Stored row for one universal link click; id defaults to -1.
 */
package com.moengage.campaigns.core.internal.repository.entity.ulink

internal data class UniversalLinkClickMetaEntity(
    val id: Int = -1,
    val campaignInfo: String,
    val clickTimestamp: Long,
    val debugMeta: String,
    val meta: String
)
