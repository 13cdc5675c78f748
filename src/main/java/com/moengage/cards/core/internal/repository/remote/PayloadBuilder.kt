/*
 * Turns card request models into JSON bodies for the sync, delete and stats calls. Every builder
 * writes the request id and a "query_params" object built from the request's default params. Sync
 * also adds the last sync time, the previously synced card ids, a one-entry platform list, and the
 * OS type and identifiers when present. Delete places the unique id and the card ids inside a
 * one-element data array. Stats forwards an already assembled payload as the data array. The key
 * names are file-private constants shared by the builders.
 */
package com.moengage.cards.core.internal.repository.remote

import com.moengage.cards.core.internal.model.network.DeleteRequest
import com.moengage.cards.core.internal.model.network.StatsRequest
import com.moengage.cards.core.internal.model.network.SyncRequest
import com.moengage.core.internal.serializers.toJsonArray
import com.moengage.core.internal.serializers.toJsonObject
import java.util.Locale
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import org.json.JSONException

internal class PayloadBuilder {

    internal fun buildSyncCardsPayload(syncRequest: SyncRequest): JsonObject {
        return buildJsonObject {
            // The request's lastSyncTime is sent under the key last_updated_time.
            put(LAST_UPDATED_TIME, syncRequest.lastSyncTime)

            putJsonArray(PREVIOUS_SYNC_CARDS) {
                syncRequest.cardIdList.forEach {
                    add(it)
                }
            }

            put(REQUEST_ID, syncRequest.requestId)

            putJsonArray(PLATFORMS) {
                // The array always holds exactly one platform, normalised by
                // getCardsPlatformValue.
                add(getCardsPlatformValue(syncRequest.platformInfo.platformType))
            }

            put(UNIQUE_ID, syncRequest.uniqueId)

            put("query_params", syncRequest.defaultParams.build().toJsonObject())

            // When osType is null, the moe_os_type key is left out entirely instead of being
            // written as a JSON null.
            syncRequest.platformInfo.osType?.let {
                put("moe_os_type", it)
            }

            syncRequest.identifiers?.let {
                // The identifiers key is added only when identifiers is non-null and non-empty, so
                // an empty set sends nothing.
                if (it.isNotEmpty()) {
                    put("identifiers", it)
                }
            }
        }
    }

    /**
     * Platform to be send on the API to get campaigns from server.
     * For TV it should be in upper case and for other it should be in lower case.
     * */
    private fun getCardsPlatformValue(platformType: String): String {
        // Only the exact string "TV" keeps its case; "Android" becomes "android". Locale.ROOT
        // keeps the lowercasing the same on devices with any default locale.
        return if (platformType == "TV") platformType else platformType.lowercase(Locale.ROOT)
    }

    internal fun buildDeleteCardsPayload(deleteRequest: DeleteRequest): JsonObject {
        return buildJsonObject {
            put(REQUEST_ID, deleteRequest.requestId)

            putJsonArray(DATA) {
                // The single object pairs one unique id, wrapped in a one-element unique_ids
                // array, with every card id to delete.
                addJsonObject {
                    putJsonArray(UNIQUE_IDS) {
                        add(deleteRequest.uniqueId)
                    }
                    putJsonArray(CARD_IDS) {
                        deleteRequest.cardIds.forEach {
                            add(it)
                        }
                    }
                }
            }

            put("query_params", deleteRequest.defaultParams.build().toJsonObject())
        }
    }

    @Throws(JSONException::class)
    internal fun buildStatsPayload(statsRequest: StatsRequest): JsonObject {
        return buildJsonObject {
            put(REQUEST_ID, statsRequest.requestId)
            put(UNIQUE_ID, statsRequest.uniqueId)
            put("query_params", statsRequest.defaultParams.build().toJsonObject())
            // payloadJson is converted and placed under data without changes, so the caller
            // decides the shape of each entry.
            put(DATA, statsRequest.payloadJson.toJsonArray())
        }
    }
}

private const val REQUEST_ID = "request_id"

private const val LAST_UPDATED_TIME = "last_updated_time"

private const val PREVIOUS_SYNC_CARDS = "prev_sync_card_ids"

private const val PLATFORMS = "platforms"

private const val UNIQUE_ID = "unique_id"

private const val DATA = "data"

private const val CARD_IDS = "card_ids"

private const val UNIQUE_IDS = "unique_ids"
