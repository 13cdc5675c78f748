/*
 * Declares two crash stores. Pending crash rows are saved, read in batches of up to batchSize and
 * then deleted. Synced crashes are recorded by trace or hash with a synced time. They are looked
 * up by hash and pruned against a current time the caller passes in.
 */
package com.moengage.core.internal.repository.local

import com.moengage.core.internal.model.crashtracker.CrashData
import com.moengage.core.internal.model.database.entity.CrashDataEntity
import com.moengage.core.internal.model.database.entity.SyncedCrashEntity

/**
 * Tracked crashes of an instance and the ones already sent.
 */
internal interface CrashTrackerLocalRepository {

    fun saveCrashData(crashDataEntity: CrashDataEntity): Boolean

    /**
     * Takes the full stack trace, while isCrashSynced takes a hash.
     */
    fun isCrashDataSaved(crashStackTrace: String): Boolean

    fun getCrashData(batchSize: Int): List<CrashData>

    fun deleteCrashData(crashDataEntities: List<CrashDataEntity>): Int

    fun deleteAllCrashData(): Boolean

    fun saveSyncedCrashData(syncedCrashEntity: SyncedCrashEntity): Boolean

    fun isCrashSynced(crashHash: String): Boolean

    fun deleteExpiredSyncedCrashes(currentTime: Long): Boolean

    fun deleteAllSyncedCrashes(): Boolean
}
