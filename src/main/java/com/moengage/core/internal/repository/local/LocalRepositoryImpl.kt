/*
 * Implements LocalRepository for one instance. Flags, ids, identities and remote config go to the
 * preferences file. Tracked events and report batches are rows in DATAPOINTS and BATCH_DATA,
 * inserted one at a time and read oldest first. Device attribute and crash methods are delegated
 * to their own repository classes built on the same DataAccessor. Ids are created on first read
 * and then kept. clearUserData resets per-user state but leaves the device id, SDK status, partner
 * ids, remote config and its sync time in place.
 */
package com.moengage.core.internal.repository.local

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import com.moengage.core.LogLevel
import com.moengage.core.internal.model.Event
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.database.DataAccessor
import com.moengage.core.internal.model.database.QueryParams
import com.moengage.core.internal.model.database.WhereClause
import com.moengage.core.internal.model.database.entity.BatchEntity
import com.moengage.core.internal.model.database.entity.DataPoint
import com.moengage.core.internal.model.network.BaseRequest
import com.moengage.core.internal.model.network.NetworkDataEncryptionKey
import com.moengage.core.internal.model.network.PlatformInfo
import com.moengage.core.internal.storage.database.contract.BATCH_DATA_PROJECTION
import com.moengage.core.internal.storage.database.contract.DATAPOINTS_PROJECTION
import com.moengage.core.model.IntegrationPartner
import kotlinx.serialization.json.Json
import java.util.UUID

private const val KEY_SDK_ENABLED = "core_sdk_enabled"
private const val KEY_USER_REGISTERED = "core_user_registered"
private const val KEY_DATA_TRACKING_OPTED_OUT = "core_data_tracking_opted_out"
private const val KEY_USER_IDENTITY = "core_user_identity"
private const val KEY_PREVIOUS_USER_IDENTITY = "core_previous_user_identity"
private const val KEY_USER_ATTRIBUTE_UNIQUE_ID = "core_user_attribute_unique_id"
private const val KEY_CURRENT_USER_ID = "core_current_user_id"
private const val KEY_DEVICE_UNIQUE_ID = "core_device_unique_id"
/**
 * A prefix: the partner's enum name is appended, giving each partner its own key.
 */
private const val KEY_PARTNER_INTEGRATION_ID = "core_partner_integration_id_"
private const val KEY_REMOTE_CONFIG = "core_remote_config"
private const val KEY_LAST_CONFIG_SYNC_TIME = "core_last_config_sync_time"

/**
 * The core storage of an instance: preferences for its state and ids, the database for events and
 * batches; feature usage, device attributes and crashes through the existing repositories.
 */
internal class LocalRepositoryImpl(
    context: Context,
    private val dataAccessor: DataAccessor,
    private val sdkInstance: SdkInstance
) : LocalRepository,
    DataLocalRepository by DataLocalRepositoryImpl(context, dataAccessor, sdkInstance),
    CrashTrackerLocalRepository by CrashTrackerLocalRepositoryImpl(context, dataAccessor, sdkInstance) {

    private val tag = "Core_LocalRepositoryImpl"
    private val preference = dataAccessor.preference
    private val dbAdapter = dataAccessor.dbAdapter
    private val marshallingHelper = MarshallingHelper(context, sdkInstance)

    /**
     * Defaults to true, so an instance with nothing stored counts as enabled until
     * storeSdkStatus(false).
     */
    override fun isSdkEnabled(): Boolean = preference.getBoolean(KEY_SDK_ENABLED, true)

    override fun storeSdkStatus(isEnabled: Boolean) = preference.putBoolean(KEY_SDK_ENABLED, isEnabled)

    /**
     * Both this flag and the opt-out flag below default to false when never stored.
     */
    override fun isUserRegistered(): Boolean = preference.getBoolean(KEY_USER_REGISTERED, false)

    override fun isDataTrackingOptedOut(): Boolean = preference.getBoolean(KEY_DATA_TRACKING_OPTED_OUT, false)

    override fun getUserIdentity(): Map<String, String>? = getMap(KEY_USER_IDENTITY)

    /**
     * Stored as a JSON string through putMap and read back through getMap.
     */
    override fun storeUserIdentity(identity: Map<String, String>) = putMap(KEY_USER_IDENTITY, identity)

    override fun storePreviousUserIdentity(identity: Map<String, String>) =
        putMap(KEY_PREVIOUS_USER_IDENTITY, identity)

    override fun getUserAttributeUniqueId(): String? = preference.getString(KEY_USER_ATTRIBUTE_UNIQUE_ID, null)

    override fun storeUserAttributeUniqueId(uid: String) = preference.putString(KEY_USER_ATTRIBUTE_UNIQUE_ID, uid)

    /**
     * Made on first call and returned unchanged afterwards. Once clearUserData removes the key,
     * the next call makes a new UUID.
     */
    override fun getCurrentUserId(): String = getOrCreateId(KEY_CURRENT_USER_ID)

    /**
     * Made once; clearUserData leaves this key, so the device id survives a user reset.
     */
    override fun getDeviceUniqueId(): String = getOrCreateId(KEY_DEVICE_UNIQUE_ID)

    /**
     * Built fresh on each call, so it reflects the current user id and the instance's current
     * encryption setting. osType is left null.
     */
    override fun getBaseRequest(): BaseRequest =
        BaseRequest(getCurrentUserId(), PlatformInfo("ANDROID", null), NetworkDataEncryptionKey.from(sdkInstance))

    override fun storePartnerIntegrationUniqueId(partner: IntegrationPartner, uniqueId: String) =
        preference.putString(KEY_PARTNER_INTEGRATION_ID + partner.name, uniqueId)

    override fun storeRemoteConfig(configJson: String) = preference.putString(KEY_REMOTE_CONFIG, configJson)

    override fun getRemoteConfig(): String? = preference.getString(KEY_REMOTE_CONFIG, null)

    override fun storeLastConfigSyncTime(millis: Long) = preference.putLong(KEY_LAST_CONFIG_SYNC_TIME, millis)

    /**
     * 0 when no sync time was ever stored.
     */
    override fun getLastConfigSyncTime(): Long = preference.getLong(KEY_LAST_CONFIG_SYNC_TIME, 0)

    override fun addEvent(event: Event): Long {
        sdkInstance.logger.log { "$tag addEvent() : $event" }
        // Returns the row id from insert. time and details are read back by dataPointFromCursor at
        // positions 1 and 2.
        return dbAdapter.insert(
            "DATAPOINTS",
            ContentValues().apply {
                put("time", event.time)
                put("details", event.dataPoint)
            }
        )
    }

    /**
     * At most batchSize rows, oldest first by _id. A failed query yields an empty list, not an
     * exception.
     */
    override fun getDataPoints(batchSize: Int): List<DataPoint> =
        readRows("DATAPOINTS", QueryParams(DATAPOINTS_PROJECTION, sortOrder = "_id ASC", limit = batchSize)) {
            marshallingHelper.dataPointFromCursor(it)
        }

    override fun deleteDataPoints(dataPoints: List<DataPoint>): Int =
        dataPoints.sumOf { deleteRow("DATAPOINTS", it.id) }

    override fun writeBatch(batch: String): Long {
        sdkInstance.logger.log { "$tag writeBatch() : " }
        return dbAdapter.insert("BATCH_DATA", ContentValues().apply { put("batch_data", batch) })
    }

    /**
     * Same oldest-first, capped read as getDataPoints, but on BATCH_DATA.
     */
    override fun getBatchedData(batchSize: Int): List<BatchEntity> =
        readRows("BATCH_DATA", QueryParams(BATCH_DATA_PROJECTION, sortOrder = "_id ASC", limit = batchSize)) {
            marshallingHelper.batchEntityFromCursor(it)
        }

    override fun deleteBatch(batch: BatchEntity): Int = deleteRow("BATCH_DATA", batch.id)

    override fun clearUserData() {
        sdkInstance.logger.log { "$tag clearUserData() : " }
        // Removing KEY_CURRENT_USER_ID here makes the next getCurrentUserId create a fresh id.
        preference.removeKeys(
            KEY_USER_IDENTITY, KEY_PREVIOUS_USER_IDENTITY, KEY_USER_ATTRIBUTE_UNIQUE_ID, KEY_CURRENT_USER_ID
        )
        dbAdapter.deleteAll("DATAPOINTS")
        dbAdapter.deleteAll("BATCH_DATA")
        // Goes through the delegated DataLocalRepository, so attributes are cleared by that
        // class's own rules.
        deleteAllDeviceAttributes()
    }

    /**
     * Synchronized on this, so two threads finding the id absent cannot each store a different
     * UUID. The first one stored is what both get.
     */
    private fun getOrCreateId(key: String): String = synchronized(this) {
        preference.getString(key, null) ?: UUID.randomUUID().toString().also { preference.putString(key, it) }
    }

    /** A missing or unreadable map reads as null. */
    private fun getMap(key: String): Map<String, String>? {
        return try {
            // Decoded with the default Json, so the stored text must be a flat object of string
            // values, such as {"id":"u1"}.
            preference.getString(key, null)?.let { Json.decodeFromString<Map<String, String>>(it) }
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag getMap() : $key" }
            null
        }
    }

    /**
     * Encoded with the same default Json that getMap decodes.
     */
    private fun putMap(key: String, map: Map<String, String>) = preference.putString(key, Json.encodeToString(map))

    /** A deleted row counts 1; a failed delete counts 0. */
    private fun deleteRow(tableName: String, id: Long): Int =
        dbAdapter.delete(tableName, WhereClause("_id = ?", arrayOf(id.toString()))).coerceAtLeast(0)

    /**
     * Maps each row while the cursor is open. A null cursor, or a throw in the query or in mapper,
     * yields an empty list and drops rows already mapped. The finally block closes the cursor in
     * every case.
     */
    private fun <T> readRows(tableName: String, queryParams: QueryParams, mapper: (Cursor) -> T): List<T> {
        var cursor: Cursor? = null
        try {
            cursor = dbAdapter.query(tableName, queryParams) ?: return emptyList()
            return buildList { while (cursor.moveToNext()) add(mapper(cursor)) }
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag readRows() : $tableName" }
            return emptyList()
        } finally {
            cursor?.close()
        }
    }
}
