/*
 * Maps entity classes to ContentValues for inserts and maps Cursor rows back to entities. Device
 * attribute, crash and synced crash entities have both directions here. Data points and batches
 * have only the read side, since LocalRepositoryImpl builds their insert values itself. Column
 * names on the write side and positions on the read side must stay in step with the table
 * contract.
 */
package com.moengage.core.internal.repository.local

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.database.entity.BatchEntity
import com.moengage.core.internal.model.database.entity.CrashDataEntity
import com.moengage.core.internal.model.database.entity.DataPoint
import com.moengage.core.internal.model.database.entity.DeviceAttributeEntity
import com.moengage.core.internal.model.database.entity.SyncedCrashEntity
import com.moengage.core.internal.storage.decryptValueIfRequired
import com.moengage.core.internal.storage.encryptValueIfRequired

/**
 * Converts core table rows to entities and back. Cursors are read by position, in the order of
 * the table's projection; device attribute values go through storage encryption.
 */
internal class MarshallingHelper(private val context: Context, private val sdkInstance: SdkInstance) {

    fun contentValuesFromDeviceAttributeEntity(entity: DeviceAttributeEntity) = ContentValues().apply {
        put("name", entity.attributeName)
        // Encrypted on write and decrypted in deviceAttributeEntityFromCursor, so the two must
        // change together. The name is stored as is.
        put("value", context.encryptValueIfRequired(sdkInstance, entity.attributeValue))
        put("sync_status", entity.syncStatus)
        put("tracked_time", entity.trackedTime)
    }

    /**
     * Reads from column 1, so column 0 of the projection is skipped. Name, value, sync status and
     * tracked time must sit at positions 1 to 4.
     */
    fun deviceAttributeEntityFromCursor(cursor: Cursor) = DeviceAttributeEntity(
        attributeName = cursor.getString(1),
        attributeValue = context.decryptValueIfRequired(sdkInstance, cursor.getString(2)),
        syncStatus = cursor.getInt(3),
        trackedTime = cursor.getLong(4)
    )

    fun contentValuesFromCrashDataEntity(entity: CrashDataEntity) = ContentValues().apply {
        // The -1 default leaves _id out so the database assigns one; any other id is written as
        // given.
        if (entity.id != -1L) put("_id", entity.id)
        put("trace", entity.trace)
        put("crash_time", entity.time)
        put("crash_id", entity.crashId)
    }

    /**
     * Reads the id at position 0, so this entity reads back with its real row id, not -1.
     */
    fun crashDataEntityFromCursor(cursor: Cursor) = CrashDataEntity(
        id = cursor.getLong(0),
        trace = cursor.getString(1),
        time = cursor.getLong(2),
        crashId = cursor.getInt(3)
    )

    fun contentValuesFromSyncedCrashEntity(entity: SyncedCrashEntity) = ContentValues().apply {
        put("trace", entity.trace)
        put("synced_time", entity.syncedTime)
    }

    /**
     * Positions 0 to 2 must be id, time and details in DATAPOINTS_PROJECTION.
     */
    fun dataPointFromCursor(cursor: Cursor) =
        DataPoint(id = cursor.getLong(0), time = cursor.getLong(1), details = cursor.getString(2))

    /**
     * Positions 0 and 1 must be id and the batch payload in BATCH_DATA_PROJECTION.
     */
    fun batchEntityFromCursor(cursor: Cursor) = BatchEntity(id = cursor.getLong(0), payload = cursor.getString(1))
}
