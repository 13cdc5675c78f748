package com.moengage.campaigns.core.internal.model.ulink

import kotlinx.serialization.Serializable

/**
 * Data class holding the universal link click meta data.
 *
 * @property requestId The request identifier of the click.
 */
@Serializable
internal data class UniversalLinkClickMetaData(
    val requestId: String
)
