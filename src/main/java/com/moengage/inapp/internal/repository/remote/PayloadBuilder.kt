/*
 * Builds the JSON request bodies for three in-app network calls: a campaign fetch for one trigger,
 * a stats upload and a multi-campaign fetch. Each method reads its request model and writes keys
 * into a kotlinx JsonObject. Most keys are added only when the source value is present or
 * non-empty, so absent data leaves the key out rather than sending null. The class keeps no state,
 * so the methods can be called in any order and on any instance.
 */
package com.moengage.inapp.internal.repository.remote

import com.moengage.core.internal.serializers.toJsonElement
import com.moengage.core.internal.serializers.toJsonObject
import com.moengage.inapp.internal.model.network.CampaignRequest
import com.moengage.inapp.internal.model.network.CampaignsRequest
import com.moengage.inapp.internal.model.network.StatsUploadRequest
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal class PayloadBuilder {

    /**
     * Builds JSON Payload for Campaign Request
     *
     * Schema:
     * {
     *    "event": {
     *      "name": "event_name",
     *      "time": 1664175745,
     *      "attributes": {}
     *    },
     *    "query_params": {},
     *    "screen_name": "MainActivity",
     *    "contexts": []
     * }
     */
    fun buildCampaignPayload(campaignRequest: CampaignRequest): JsonObject {
        return buildJsonObject {
            // The "event" object is written only when triggerMeta is non-null; with no trigger,
            // the payload carries no "event" key at all.
            campaignRequest.triggerMeta?.let { triggerMeta ->
                put("event", buildJsonObject {
                    put("name", triggerMeta.eventName)
                    put("time", triggerMeta.timeStamp)
                    put("attributes", triggerMeta.attributes.toJsonElement())
                })
            }

            // An empty identifiers map or list leaves the "identifiers" key out instead of sending
            // an empty value.
            if (campaignRequest.userIdentifiers.isNotEmpty()) {
                put("identifiers", campaignRequest.userIdentifiers)
            }

            // "query_params" is always written, and the default parameters are built fresh on each
            // call.
            put("query_params", campaignRequest.defaultParams.build().toJsonElement())

            // A null, empty or whitespace-only screen name such as "  " leaves the key out.
            if (!campaignRequest.screenName.isNullOrBlank()) {
                put("screen_name", campaignRequest.screenName)
            }

            if (!campaignRequest.contextList.isNullOrEmpty()) {
                // The array keeps the order of contextList.
                put("contexts", buildJsonArray {
                    campaignRequest.contextList.forEach { element ->
                        add(element)
                    }
                })
            }

            campaignRequest.campaignContext?.let {
                put("campaign_context", it.payload.toJsonElement())
            }
        }
    }

    /**
     * Builds JSON Payload for Stat Upload Request
     *
     * Schema:
     * {
     *     "stats": [],// list of stats
     *     "query_params": {}
     * }
     */
    fun buildStatsPayload(request: StatsUploadRequest): JsonObject {
        return buildJsonObject {
            // "stats" is always written from the request's stat, with no emptiness check,
            // alongside the always-present query params.
            put("stats", request.stat.statsJson)

            put("query_params", request.defaultParams.build().toJsonObject())
        }
    }

    /**
     * Builds the multi-campaign payload: "query_params" always, then optional "screen_name",
     * "contexts", "identifiers" and "campaigns", each added only when non-blank or non-empty.
     */
    fun buildCampaignsPayload(request: CampaignsRequest): JsonObject {
        return buildJsonObject {
            put("query_params", request.defaultParams.build().toJsonObject())
            if (request.screenName.isNotBlank()) {
                put("screen_name", request.screenName)
            }
            if (request.contexts.isNotEmpty()) {
                put("contexts", buildJsonArray {
                    request.contexts.forEach { element ->
                        add(element)
                    }
                })
            }

            if (request.userIdentifiers.isNotEmpty()) {
                put("identifiers", request.userIdentifiers)
            }

            if (request.campaigns.isNotEmpty()) {
                // Each campaign becomes an object with "campaign_id" and, only when the campaign
                // has a context, a "campaign_context" object; entries keep the list's order.
                put("campaigns", buildJsonArray {
                    request.campaigns.forEach { item ->
                        add(buildJsonObject {
                            put("campaign_id", item.campaignMeta.campaignId)
                            item.campaignMeta.campaignContext?.let { campaignContext ->
                                put("campaign_context", campaignContext.payload.toJsonObject())
                            }
                        })
                    }
                })
            }
        }
    }
}
