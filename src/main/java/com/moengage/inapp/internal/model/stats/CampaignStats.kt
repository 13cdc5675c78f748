package com.moengage.inapp.internal.model.stats

import com.moengage.inapp.internal.serializers.CampaignStatsSerializer
import kotlinx.serialization.Serializable

/**
 * {
 *      "<reason>": [{"t":"123456","cids":[]}]
 * }
 */
@Serializable(CampaignStatsSerializer::class)
internal data class CampaignStats(
    val reasons: MutableMap<String, MutableList<InAppStatEvent>> = mutableMapOf()
)
