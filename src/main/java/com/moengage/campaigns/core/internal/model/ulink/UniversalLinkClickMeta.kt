package com.moengage.campaigns.core.internal.model.ulink

/**
 * Data class holding the universal link click meta data.
 *
 * @property id The identifier of the universal link click meta data.
 * @property campaignInfo The campaign info of the click.
 * @property clickTimestamp The timestamp of the click.
 * @property debugMeta The debug meta data of the click.
 * @property metaData The meta data of the click.
 */
internal data class UniversalLinkClickMeta(
    val id: Int = -1,
    val campaignInfo: String,
    val clickTimestamp: Long,
    val debugMeta: UniversalLinkClickDebugMetaData?,
    val metaData: UniversalLinkClickMetaData
)
