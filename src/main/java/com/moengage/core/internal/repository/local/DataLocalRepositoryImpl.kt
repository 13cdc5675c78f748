/*
 * Stores core SDK data in two places: the usage metadata sync version and a feature-usage map go
 * in key-value preferences, and custom device attributes go in the CUSTOM_DEVICE_ATTRIBUTES table
 * through the database adapter. MarshallingHelper turns entities into ContentValues for writes and
 * turns cursor rows back into entities for reads. Rows with sync_status 0 are read as pending, and
 * rows with sync_status 1 are the ones cache expiry may delete. A save first looks the attribute
 * up by name, then inserts a new row or updates the existing one. Most reads catch any Throwable
 * and return an empty, null or false result, while the update and delete methods let failures
 * reach the caller.
 */
package com.moengage.core.internal.repository.local

import android.content.Context
import android.database.Cursor
import com.moengage.core.LogLevel
import com.moengage.core.internal.exception.CryptographyFailedException
import com.moengage.core.internal.exception.SecurityModuleMissingException
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.database.DataAccessor
import com.moengage.core.internal.model.database.QueryParams
import com.moengage.core.internal.model.database.WhereClause
import com.moengage.core.internal.model.database.entity.DeviceAttributeEntity
import com.moengage.core.internal.storage.database.DbAdapter
import com.moengage.core.internal.storage.database.contract.CUSTOM_DEVICE_ATTRIBUTES_PROJECTION
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

internal class DataLocalRepositoryImpl(
    context: Context,
    private val dataAccessor: DataAccessor,
    private val sdkInstance: SdkInstance
) : DataLocalRepository {

    private val tag = "Core_DataLocalRepositoryImpl"
    /**
     * Taken from the same accessor that supplies the preferences, so table and key-value storage
     * come from one source.
     */
    private val dbAdapter: DbAdapter = dataAccessor.dbAdapter
    /**
     * Used in both directions: entity to ContentValues on insert and update, and cursor row to
     * entity on reads.
     */
    private val marshallingHelper: MarshallingHelper =
        MarshallingHelper(context, sdkInstance)

    override fun storeUsageMetaDataSyncVersion(version: Int) {
        sdkInstance.logger.log { "$tag storeUsageMetaDataSyncVersion(): $version" }

        dataAccessor.preference.putInt("core_usage_meta_data_sync_version", version)
    }

    override fun getUsageMetaDataSyncVersion(): Int {
        sdkInstance.logger.log { "$tag getUsageMetaDataSyncVersion(): " }

        // Returns -1 when no version has been stored yet.
        return dataAccessor.preference.getInt("core_usage_meta_data_sync_version", -1)
    }

    override fun getFeatureUsageInfo(): Map<String, String> {
        sdkInstance.logger.log { "$tag getFeatureUsageInfo(): " }

        // A missing key gives an empty map through the elvis branch, and malformed JSON or a read
        // failure gives an empty map through getOrDefault.
        return runCatching {
            dataAccessor.preference.getString("core_feature_usage", null)?.let {
                Json.decodeFromString<Map<String, String>>(it)
            } ?: emptyMap()
        }.getOrDefault(emptyMap())
    }

    override fun saveFeatureUsageInfo(usageInfo: Map<String, String>) {
        try {
            sdkInstance.logger.log { "$tag saveFeatureUsageInfo(): " }

            // Replaces the whole stored map with one JSON object of string pairs, so callers must
            // pass the full map, not just changed entries.
            dataAccessor.preference.putString(
                "core_feature_usage",
                Json.encodeToString(usageInfo)
            )
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag saveFeatureUsageInfo(): " }
        }
    }

    override fun saveDeviceAttribute(deviceAttribute: DeviceAttributeEntity) {
        try {
            sdkInstance.logger.log { "$tag saveDeviceAttribute(): " }

            // Whether the name already exists decides between insert and update, so one name maps
            // to one row as far as this method is concerned.
            if (getDeviceAttribute(deviceAttribute.attributeName) == null) {
                sdkInstance.logger.log { "$tag saveDeviceAttribute(): adding entry" }

                dbAdapter.insert(
                    "CUSTOM_DEVICE_ATTRIBUTES",
                    marshallingHelper.contentValuesFromDeviceAttributeEntity(deviceAttribute)
                )
            } else {
                sdkInstance.logger.log { "$tag saveDeviceAttribute(): updating entry" }

                // The update path can throw the cryptography or missing-module exceptions, and the
                // surrounding catch logs them here.
                updateSyncedDeviceAttributes(listOf(deviceAttribute))
            }
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag saveDeviceAttribute(): " }
        }
    }

    override fun getSyncPendingDeviceAttributes(batchSize: Int): List<DeviceAttributeEntity> {
        var cursor: Cursor? = null
        try {
            sdkInstance.logger.log { "$tag getSyncPendingDeviceAttributes(): " }

            // Returns the oldest pending rows first, at most batchSize of them, with sync_status
            // matched against the string "0".
            cursor = dbAdapter.query(
                "CUSTOM_DEVICE_ATTRIBUTES",
                QueryParams(
                    CUSTOM_DEVICE_ATTRIBUTES_PROJECTION,
                    WhereClause("sync_status= ? ", arrayOf("0")),
                    sortOrder = "tracked_time ASC",
                    limit = batchSize
                )
            )
            // A null or empty cursor falls through to the empty-list return below.
            if (cursor != null && cursor.count != 0) {
                val deviceAttributeList = mutableListOf<DeviceAttributeEntity>()
                while (cursor.moveToNext()) {
                    deviceAttributeList.add(
                        marshallingHelper.deviceAttributeEntityFromCursor(
                            cursor
                        )
                    )
                }
                return deviceAttributeList
            }
            sdkInstance.logger.log { "$tag getSyncPendingDeviceAttributes() : Empty Cursor" }
            return listOf()
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag getSyncPendingDeviceAttributes(): " }
            return emptyList()
        } finally {
            // Runs on every path, including the early returns and the catch branch, so the cursor
            // is never left open.
            cursor?.close()
        }
    }

    override fun getDeviceAttribute(attributeKey: String): DeviceAttributeEntity? {
        var cursor: Cursor? = null
        try {
            sdkInstance.logger.log { "$tag getSyncPendingDeviceAttributes(): " }

            cursor = dbAdapter.query(
                "CUSTOM_DEVICE_ATTRIBUTES",
                QueryParams(
                    CUSTOM_DEVICE_ATTRIBUTES_PROJECTION,
                    WhereClause(
                        "name= ? ",
                        arrayOf(attributeKey)
                    ),
                    limit = 1
                )
            )
            // moveToFirst is false when no row has that name, which leads to the null return at
            // the end.
            if (cursor != null && cursor.moveToFirst()) {
                return marshallingHelper.deviceAttributeEntityFromCursor(cursor)
            }
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag getSyncPendingDeviceAttributes(): " }
        } finally {
            cursor?.close()
        }
        return null
    }

    /**
     * Writes every column of each entity over the row with the same name. The result is 0 or -1,
     * not a count of updated rows.
     */
    @Throws(CryptographyFailedException::class, SecurityModuleMissingException::class)
    override fun updateSyncedDeviceAttributes(attributes: List<DeviceAttributeEntity>): Int {
        sdkInstance.logger.log { "$tag updateSyncedDeviceAttributes(): " }

        for (attribute in attributes) {
            val updateCount = dbAdapter.update(
                "CUSTOM_DEVICE_ATTRIBUTES",
                marshallingHelper.contentValuesFromDeviceAttributeEntity(attribute),
                WhereClause(
                    "name = ?",
                    arrayOf(attribute.attributeName)
                )
            )
            // Stops at the first failed update, and rows updated before it stay changed.
            if (updateCount == -1) {
                return -1
            }
        }
        return 0
    }

    override fun deleteAllDeviceAttributes(): Int {
        sdkInstance.logger.log { "$tag deleteAllDeviceAttributes(): " }

        // A null where clause removes every row, and the adapter's count is returned.
        return dbAdapter.delete("CUSTOM_DEVICE_ATTRIBUTES", null)
    }

    override fun deleteExpiredCachedDeviceAttributes(currentTime: Long): Int {
        sdkInstance.logger.log { "$tag deleteExpiredCachedDeviceAttributes(): " }

        // The cache time is multiplied by 1000 to get milliseconds. For example, a cache time of
        // 3600 and currentTime 10,000,000 give an expiry of 6,400,000.
        val expiryTime =
            currentTime - 1000 * sdkInstance.remoteConfig
                .dataTrackingConfig.userAttributeCacheTime
        // Removes only synced rows (status "1") tracked before the expiry. Pending rows are kept
        // however old they are.
        return dbAdapter.delete(
            "CUSTOM_DEVICE_ATTRIBUTES",
            WhereClause(
                "tracked_time < ? " +
                        "AND sync_status = ?",
                arrayOf(expiryTime.toString(), "1")
            )
        )
    }

    override fun hasCustomSyncPendingDeviceAttributes(): Boolean {
        var cursor: Cursor? = null
        try {
            sdkInstance.logger.log { "$tag hasCustomSyncPendingDeviceAttributes(): " }
            // Fetches only _id with limit 1, because the method only needs to know whether any
            // pending row exists.
            cursor = dbAdapter.query(
                "CUSTOM_DEVICE_ATTRIBUTES",
                QueryParams(
                    arrayOf("_id"),
                    WhereClause(
                        "sync_status= ? ",
                        arrayOf("0")
                    ),
                    limit = 1
                )
            )
            return cursor != null && cursor.count != 0
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag hasCustomSyncPendingDeviceAttributes(): " }
            return false
        } finally {
            cursor?.close()
        }
    }
}
