/*
 * Converts rows of the local cards table to CardEntity objects and back. Writes go through
 * cardModelToContentValues, which stores campaign state as JSON text, booleans as 0 or 1, and the
 * payload through encryptValueIfRequired. Reads go through cardModelFromCursor, which reverses
 * each step by column position. The list and map readers walk a cursor from its first row and
 * reuse cardModelFromCursor, so a row that fails to parse is dropped and does not stop the whole
 * read.
 */
package com.moengage.cards.core.internal.repository.local

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import com.moengage.cards.core.internal.model.CardEntity
import com.moengage.cards.core.internal.repository.campaignStateFromJson
import com.moengage.cards.core.internal.repository.campaignStateToJson
import com.moengage.cards.core.model.CampaignState
import com.moengage.cards.core.model.VisibilityStatus
import com.moengage.core.LogLevel
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.storage.decryptValueIfRequired
import com.moengage.core.internal.storage.encryptValueIfRequired
import com.moengage.core.internal.utils.defaultJsonSerializer
import kotlinx.serialization.json.JsonObject
import org.json.JSONObject

internal class MarshallingHelper(
    private val context: Context,
    private val sdkInstance: SdkInstance,
) {

    private val tag: String = "CardsCore_3.3.0_MarshallingHelper"

    /**
     * Returns an empty list for a null or empty cursor. Rows that cardModelFromCursor cannot parse
     * are skipped, so the list can be shorter than the cursor's row count.
     */
    fun cardListFromCursor(cursor: Cursor?): List<CardEntity> {
        val cardList: MutableList<CardEntity> = ArrayList()
        cursor?.let {
            // moveToFirst both positions the cursor and detects an empty result. Without it the
            // do-while would read before the first row.
            if (!it.moveToFirst()) {
                return@let
            }
            do {
                val card = cardModelFromCursor(it)
                if (card != null) {
                    cardList.add(card)
                }
            } while (it.moveToNext())
        }
        return cardList
    }

    /**
     * Reads only column 0, so the query behind the cursor must select the card id first. Unlike
     * the full-card readers, nothing here catches a read error.
     */
    fun cardIdListFromCursor(cursor: Cursor?): List<String> {
        val cardIdList: MutableList<String> = ArrayList()
        cursor?.let {
            if (!it.moveToFirst()) {
                return@let
            }
            do {
                val cardId = it.getString(0)
                cardIdList.add(cardId)
            } while (it.moveToNext())
        }
        return cardIdList
    }

    fun cardModelToContentValues(cardEntity: CardEntity): ContentValues {
        val values = ContentValues()
        // An id of -1 is treated as "no id", so _id is left out of the values. Any other id is
        // written.
        if (cardEntity.id != -1L) {
            values.put("_id", cardEntity.id)
        }
        values.put("card_id", cardEntity.cardId)
        values.put("category", cardEntity.category)
        values.put("campaign_state", cardEntity.campaignState.campaignStateToJson().toString())
        values.put("visibility_status", cardEntity.visibilityStatus.name)
        values.put("last_updated_time", cardEntity.lastUpdatedTime)
        // The payload is the only field passed through encryptValueIfRequired. cardModelFromCursor
        // decrypts column 6 with the matching call, so the two must stay paired.
        values.put(
            "campaign_payload",
            context.encryptValueIfRequired(
                value = cardEntity.campaignPayload.toString(),
                sdkInstance = sdkInstance,
            ),
        )
        // The reader treats only 1 as true.
        values.put("is_pinned", if (cardEntity.isPinned) 1 else 0)
        values.put("deletion_time", cardEntity.deletionTime)
        values.put("is_new_card", if (cardEntity.isNewCard) 1 else 0)
        values.put("is_deleted", if (cardEntity.isDeleted) 1 else 0)
        values.put("priority", cardEntity.priority)
        return values
    }

    /**
     * Logs the error and returns null when a column read fails, a stored enum name is unknown, or
     * the payload or state JSON does not parse. For example, a visibility_status of "FOO" makes
     * valueOf throw, so that row yields null.
     */
    fun cardModelFromCursor(cursor: Cursor): CardEntity? {
        try {
            // Columns are read by position, in the cards table's column order.
            val id = cursor.getLong(0)
            val cardId = cursor.getString(1)
            // valueOf needs the exact enum name, which is what cardModelToContentValues writes via
            // name.
            val visibilityStatus = VisibilityStatus.valueOf(
                cursor.getString(4),
            )
            val category = cursor.getString(2)
            val lastUpdatedTime = cursor.getLong(5)
            val campaignPayload = defaultJsonSerializer.decodeFromString(
                deserializer = JsonObject.serializer(),
                string = context.decryptValueIfRequired(
                    value = cursor.getString(6),
                    sdkInstance = sdkInstance,
                ),
            )
            val isPinned = cursor.getInt(7) == 1
            val campaignState = JSONObject(
                cursor.getString(3),
            ).campaignStateFromJson()
            // Column 8 holds the deletion time written from deletionTime.
            val deletionTime = cursor.getLong(8)
            val isNewCard = cursor.getInt(9) == 1
            val isDeleted = cursor.getInt(10) == 1
            val priority = cursor.getInt(11)
            return CardEntity(
                id = id,
                cardId = cardId,
                visibilityStatus = visibilityStatus,
                category = category,
                lastUpdatedTime = lastUpdatedTime,
                campaignPayload = campaignPayload,
                isPinned = isPinned,
                campaignState = campaignState,
                deletionTime = deletionTime,
                isNewCard = isNewCard,
                priority = priority,
                isDeleted = isDeleted,
            )
        } catch (e: Exception) {
            sdkInstance.logger.log(
                LogLevel.ERROR,
                e,
            ) {
                "$tag cardModelFromCursor() : "
            }
        }
        return null
    }

    /**
     * Keys by cardId. If two rows share a cardId, the later row in cursor order replaces the
     * earlier one.
     */
    fun cardMapFromCursor(cursor: Cursor?): Map<String, CardEntity> {
        val cardMap = mutableMapOf<String, CardEntity>()
        cursor?.let {
            if (!it.moveToFirst()) {
                return@let
            }
            do {
                val card = cardModelFromCursor(it)
                if (card != null) {
                    cardMap[card.cardId] = card
                }
            } while (it.moveToNext())
        }
        return cardMap
    }

    /**
     * Holds only campaign_state, so an update with these values changes that column alone.
     */
    fun campaignStateToContentValues(campaignState: CampaignState): ContentValues {
        val values = ContentValues()
        values.put("campaign_state", campaignState.campaignStateToJson().toString())
        return values
    }
}
