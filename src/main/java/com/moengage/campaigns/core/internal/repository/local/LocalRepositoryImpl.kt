/*
 * Stores universal link clicks in the instance's UNIVERSAL_LINK_CLICKS table through the data
 * accessor's database adapter, and forwards the user ids, the base request and the data tracking
 * preference to core's repository for the same context and instance. toContentValues and
 * entityFromCursor turn a click into a row and back. The migration handler also uses
 * entityFromCursor, so both depend on the column order of UNIVERSAL_LINK_CLICKS_PROJECTION.
 */
package com.moengage.campaigns.core.internal.repository.local

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import com.moengage.campaigns.core.internal.MODULE_TAG
import com.moengage.campaigns.core.internal.repository.entity.ulink.UniversalLinkClickMetaEntity
import com.moengage.core.LogLevel
import com.moengage.core.internal.CoreInstanceProvider
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.database.DataAccessor
import com.moengage.core.internal.model.database.QueryParams
import com.moengage.core.internal.model.database.WhereClause
import com.moengage.core.internal.model.network.BaseRequest
import com.moengage.core.internal.storage.database.contract.UNIVERSAL_LINK_CLICKS_PROJECTION

internal const val TABLE_UNIVERSAL_LINK_CLICKS = "UNIVERSAL_LINK_CLICKS"

/**
 * Stores the clicks in the instance's UNIVERSAL_LINK_CLICKS table; the ids and the data tracking
 * preference come from core's storage.
 */
internal class LocalRepositoryImpl(
    private val context: Context,
    private val dataAccessor: DataAccessor,
    private val sdkInstance: SdkInstance
) : LocalRepository {

    private val tag = MODULE_TAG + "LocalRepositoryImpl"

    /**
     * A getter, so core's repository is looked up again on every call rather than held by this
     * object.
     */
    private val coreRepository get() = CoreInstanceProvider.getRepositoryForInstance(context, sdkInstance)

    override fun addUniversalLinkClick(clickMeta: UniversalLinkClickMetaEntity): Long {
        sdkInstance.logger.log { "$tag addUniversalLinkClick(): " }
        return dataAccessor.dbAdapter.insert(TABLE_UNIVERSAL_LINK_CLICKS, clickMeta.toContentValues())
    }

    /**
     * Clicks are the only data this class removes, so clearing the module's data means emptying
     * the click table.
     */
    override fun clearData() {
        sdkInstance.logger.log { "$tag clearData(): " }
        deleteUniversalLinkClicks()
    }

    override fun deleteUniversalLinkClick(id: Int): Int {
        return dataAccessor.dbAdapter.delete(
            TABLE_UNIVERSAL_LINK_CLICKS,
            WhereClause("_id = ?", arrayOf(id.toString()))
        )
    }

    override fun deleteUniversalLinkClicks(): Int {
        return dataAccessor.dbAdapter.deleteAll(TABLE_UNIVERSAL_LINK_CLICKS)
    }

    override fun getBaseRequest(): BaseRequest = coreRepository.getBaseRequest()

    override fun getCurrentUserId(): String = coreRepository.getCurrentUserId()

    override fun getDeviceUniqueId(): String = coreRepository.getDeviceUniqueId()

    /**
     * Returns at most batchSize rows, lowest _id first. A null cursor or any error gives an empty
     * list, so a caller cannot tell a failure from an empty table. For example, with ids 3, 5 and
     * 9 stored and batchSize 2, the result holds clicks 3 and 5.
     */
    override fun getUniversalLinkClickEntities(batchSize: Int): List<UniversalLinkClickMetaEntity> {
        var cursor: Cursor? = null
        try {
            cursor = dataAccessor.dbAdapter.query(
                TABLE_UNIVERSAL_LINK_CLICKS,
                QueryParams(UNIVERSAL_LINK_CLICKS_PROJECTION, sortOrder = "_id ASC", limit = batchSize)
            ) ?: return emptyList()
            return buildList { while (cursor.moveToNext()) add(entityFromCursor(cursor)) }
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag getUniversalLinkClickEntities(): " }
            return emptyList()
        } finally {
            cursor?.close()
        }
    }

    override fun isDataTrackingDisabled(): Boolean = coreRepository.isDataTrackingOptedOut()

    /**
     * Matches the row by the entity's id and rewrites all four data columns; the count is 0 when
     * no row has that id.
     */
    override fun updateUniversalLinkClick(clickMeta: UniversalLinkClickMetaEntity): Int {
        return dataAccessor.dbAdapter.update(
            TABLE_UNIVERSAL_LINK_CLICKS,
            clickMeta.toContentValues(),
            WhereClause("_id = ?", arrayOf(clickMeta.id.toString()))
        )
    }
}

/** The columns of a click; the id is left to the table. */
internal fun UniversalLinkClickMetaEntity.toContentValues() = ContentValues().apply {
    // The id column is not written, so an insert lets the table assign it and an update leaves it
    // as it is.
    put("campaign_info", campaignInfo)
    put("click_timestamp", clickTimestamp)
    put("debug_meta", debugMeta)
    put("meta", meta)
}

/** Reads a row of [UNIVERSAL_LINK_CLICKS_PROJECTION] by position. */
internal fun entityFromCursor(cursor: Cursor) = UniversalLinkClickMetaEntity(
    id = cursor.getInt(0),
    campaignInfo = cursor.getString(1),
    clickTimestamp = cursor.getLong(2),
    debugMeta = cursor.getString(3).orEmpty(),
    meta = cursor.getString(4)
)
