/*
 * Stores crash records in the CRASH_DATA table, and crashes already synced in the SYNCED_CRASHES
 * table, through a DbAdapter taken from the DataAccessor. Writes go through MarshallingHelper into
 * ContentValues. Crash rows read back come through the same helper as CrashDataEntity and are then
 * turned into CrashData. Every method logs on entry, catches any Throwable, logs it at error level
 * and returns false, the count reached so far or an empty list instead of throwing. Every query
 * closes its cursor in a finally block.
 */
package com.moengage.core.internal.repository.local

import android.content.Context
import android.database.Cursor
import com.moengage.core.LogLevel
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.crashtracker.CrashData
import com.moengage.core.internal.model.database.DataAccessor
import com.moengage.core.internal.model.database.QueryParams
import com.moengage.core.internal.model.database.WhereClause
import com.moengage.core.internal.model.database.entity.CrashDataEntity
import com.moengage.core.internal.model.database.entity.SyncedCrashEntity
import com.moengage.core.internal.storage.database.DbAdapter
import com.moengage.core.internal.storage.database.contract.CRASH_DATA_PROJECTION
import com.moengage.core.internal.storage.database.contract.SYNCED_CRASHES_PROJECTION

internal class CrashTrackerLocalRepositoryImpl(
    context: Context,
    private val dataAccessor: DataAccessor,
    private val sdkInstance: SdkInstance
) : CrashTrackerLocalRepository {

    private val tag = "Core_CrashTrackerLocalRepositoryImpl"

    /**
     * Converts entities to ContentValues for inserts and cursor rows back to CrashDataEntity. It
     * is built once for each repository from the context and the instance.
     */
    private val marshallingHelper = MarshallingHelper(context, sdkInstance)

    /**
     * Cached adapter used by every method except deleteExpiredSyncedCrashes, which reads
     * dataAccessor.dbAdapter again.
     */
    private val dbAdapter: DbAdapter = dataAccessor.dbAdapter

    /**
     * Inserts one marshalled crash row. Returns true only when the adapter returns a row id other
     * than -1, and false on -1 or on any thrown error.
     */
    override fun saveCrashData(crashDataEntity: CrashDataEntity): Boolean {
        try {
            sdkInstance.logger.log {
                "$tag saveCrashData(): "
            }
            val rowId = dbAdapter.insert(
                "CRASH_DATA",
                marshallingHelper.contentValuesFromCrashDataEntity(
                    crashDataEntity
                )
            )
            return rowId != -1L
        } catch (e: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, e) {
                "$tag saveCrashData(): "
            }
        }
        return false
    }

    /**
     * Returns boolean to indicate if the crash data already exists.
     *
     * @param crashStackTrace the string containing the crash stack trace
     * @return true if the crash stack trace exists in the database, false otherwise
     */
    override fun isCrashDataSaved(crashStackTrace: String): Boolean {
        var cursor: Cursor? = null
        try {
            sdkInstance.logger.log {
                "$tag isCrashDataSaved() : "
            }
            // Matches on the full trace text, so only an exact stack-trace string counts as
            // already saved. Only the row count is used; the projected columns are never read.
            cursor = dbAdapter.query(
                "CRASH_DATA",
                QueryParams(
                    projection = CRASH_DATA_PROJECTION,
                    whereClause = WhereClause(
                        clause = "trace = ?", arguments = arrayOf(crashStackTrace)
                    )
                )
            )

            // A null cursor counts as no match. The finally block still closes the cursor after
            // this value is computed.
            return (cursor != null && cursor.count != 0)
        } catch (e: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, e) {
                "$tag isCrashDataSaved(): "
            }
        } finally {
            cursor?.close()
        }
        return false
    }

    /**
     * Reads at most batchSize crash rows, oldest crash_time first, and converts each one to
     * CrashData. Returns an empty list when no rows come back or any step throws.
     */
    override fun getCrashData(batchSize: Int): List<CrashData> {
        var cursor: Cursor? = null
        try {
            sdkInstance.logger.log {
                "$tag getCrashData(): "
            }
            cursor = dbAdapter.query(
                tableName = "CRASH_DATA",
                queryParams = QueryParams(
                    projection = CRASH_DATA_PROJECTION,
                    limit = batchSize,
                    sortOrder = "crash_time ASC"
                )
            )

            // moveToFirst must succeed before the do-while runs, so the first row is read once and
            // moveToNext walks the rest; for example, three rows give three entities.
            val entities = if (cursor != null && cursor.moveToFirst()) {
                mutableListOf<CrashDataEntity>().apply {
                    do {
                        add(marshallingHelper.crashDataEntityFromCursor(cursor))
                    } while (cursor.moveToNext())
                }
            } else {
                sdkInstance.logger.log {
                    "$tag getCrashData(): Empty Cursor"
                }
                // This early return still runs the finally block, so the cursor is closed.
                return listOf()
            }

            return entities.map {
                // Entity id, trace and time map to id, crashStackTrace and crashTime, and crashId
                // is passed as crashCount.
                CrashData(
                    id = it.id,
                    crashStackTrace = it.trace,
                    crashTime = it.time,
                    crashCount = it.crashId
                )
            }
        } catch (e: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, e) {
                "$tag getDataPoints(): "
            }
        } finally {
            cursor?.close()
        }
        return listOf()
    }

    /**
     * Deletes each entity's row by _id, one statement per entity, and returns the sum of the rows
     * removed. An empty list returns 0 without touching the database.
     */
    override fun deleteCrashData(crashDataEntities: List<CrashDataEntity>): Int {
        var deletionCount = 0
        try {
            sdkInstance.logger.log {
                "$tag deleteCrashData(): "
            }
            for (crashDataEntity in crashDataEntities) {
                val deleted = dbAdapter.delete(
                    tableName = "CRASH_DATA",
                    whereClause = WhereClause(
                        clause = "_id = ?", arguments = arrayOf(crashDataEntity.id.toString())
                    )
                )
                // A result of -1 is skipped rather than subtracted; for example, results 1, -1 and
                // 1 give 2. If a delete throws, the loop stops and the count so far is returned.
                if (deleted != -1) {
                    deletionCount += deleted
                }
            }
        } catch (e: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, e) {
                "$tag deleteCrashData(): "
            }
        }
        return deletionCount
    }

    /**
     * Clears the whole CRASH_DATA table. Returns false when the adapter returns -1 or throws.
     */
    override fun deleteAllCrashData(): Boolean {
        try {
            sdkInstance.logger.log {
                "$tag deleteAllCrashData(): "
            }
            val deleted = dbAdapter.deleteAll("CRASH_DATA")

            return deleted != -1
        } catch (e: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, e) {
                "$tag deleteAllCrashData(): "
            }
        }
        return false
    }

    /**
     * Records a synced crash in SYNCED_CRASHES, using the same -1 row id check as saveCrashData.
     */
    override fun saveSyncedCrashData(syncedCrashEntity: SyncedCrashEntity): Boolean {
        try {
            sdkInstance.logger.log {
                "$tag storeSyncedCrashData(): "
            }
            val rowId = dbAdapter.insert(
                "SYNCED_CRASHES",
                marshallingHelper.contentValuesFromSyncedCrashEntity(
                    syncedCrashEntity
                )
            )
            return rowId != -1L
        } catch (e: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, e) {
                "$tag storeSyncedCrashData(): "
            }
        }
        return false
    }

    /**
     * Looks in SYNCED_CRASHES for a row whose trace column equals the given hash. Returns true
     * when at least one row matches, and false on no match, a null cursor or an error.
     */
    override fun isCrashSynced(crashHash: String): Boolean {
        var cursor: Cursor? = null
        try {
            sdkInstance.logger.log {
                "$tag isCrashSynced() : "
            }
            cursor = dbAdapter.query(
                "SYNCED_CRASHES",
                QueryParams(
                    projection = SYNCED_CRASHES_PROJECTION,
                    whereClause = WhereClause(
                        clause = "trace = ?", arguments = arrayOf(crashHash)
                    )
                )
            )

            return (cursor != null && cursor.count != 0)
        } catch (e: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, e) {
                "$tag isCrashSynced(): "
            }
        } finally {
            cursor?.close()
        }
        return false
    }

    /**
     * Removes synced-crash rows that fall outside the cache window taken from the remote crash
     * tracker config.
     */
    override fun deleteExpiredSyncedCrashes(currentTime: Long): Boolean {
        try {
            sdkInstance.logger.log {
                "$tag deleteExpiredSyncedCrashes(): "
            }
            val deleted = dataAccessor.dbAdapter.delete(
                "SYNCED_CRASHES",
                whereClause = WhereClause(
                    clause = "synced_time <= ? ", arguments = arrayOf(
                        (currentTime - sdkInstance.remoteConfig.crashTrackerConfig.cacheDuration).toString()
                    )
                )
            )

            return deleted != -1
        } catch (e: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, e) {
                "$tag deleteExpiredSyncedCrashes(): "
            }
        }
        return false
    }

    /**
     * Empties SYNCED_CRASHES entirely, ignoring the cache window. Returns false when the adapter
     * returns -1 or throws.
     */
    override fun deleteAllSyncedCrashes(): Boolean {
        try {
            sdkInstance.logger.log {
                "$tag deleteAllSyncedCrashes(): "
            }
            val deleted = dbAdapter.deleteAll("SYNCED_CRASHES")

            return deleted != -1
        } catch (e: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, e) {
                "$tag deleteAllSyncedCrashes(): "
            }
        }
        return false
    }
}
