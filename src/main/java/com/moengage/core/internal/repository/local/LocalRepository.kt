package com.moengage.core.internal.repository.local

import com.moengage.core.internal.model.Event
import com.moengage.core.internal.model.database.entity.BatchEntity
import com.moengage.core.internal.model.database.entity.DataPoint
import com.moengage.core.internal.model.network.BaseRequest
import com.moengage.core.model.IntegrationPartner

/**
 * Everything the core stores for an instance, in its preferences and its database.
 */
internal interface LocalRepository : DataLocalRepository, CrashTrackerLocalRepository {

    /**
     * True until a status is first stored.
     */
    fun isSdkEnabled(): Boolean

    fun storeSdkStatus(isEnabled: Boolean)

    fun isUserRegistered(): Boolean

    fun isDataTrackingOptedOut(): Boolean

    fun getUserIdentity(): Map<String, String>?

    fun storeUserIdentity(identity: Map<String, String>)

    fun storePreviousUserIdentity(identity: Map<String, String>)

    fun getUserAttributeUniqueId(): String?

    fun storeUserAttributeUniqueId(uid: String)

    /** The id of the current user, made once per user. */
    fun getCurrentUserId(): String

    /** The id of this device, made once. */
    fun getDeviceUniqueId(): String

    /** What every request of the instance carries, for the current user. */
    fun getBaseRequest(): BaseRequest

    fun storePartnerIntegrationUniqueId(partner: IntegrationPartner, uniqueId: String)

    /**
     * Stores the raw JSON; parsing it is left to the reader.
     */
    fun storeRemoteConfig(configJson: String)

    fun getRemoteConfig(): String?

    fun storeLastConfigSyncTime(millis: Long)

    /**
     * 0 when no sync time has been stored.
     */
    fun getLastConfigSyncTime(): Long

    fun addEvent(event: Event): Long

    /**
     * Oldest rows first, at most batchSize of them.
     */
    fun getDataPoints(batchSize: Int): List<DataPoint>

    /**
     * Returns the number of rows removed; a failed delete counts as zero.
     */
    fun deleteDataPoints(dataPoints: List<DataPoint>): Int

    fun writeBatch(batch: String): Long

    /**
     * Oldest batches first, at most batchSize of them.
     */
    fun getBatchedData(batchSize: Int): List<BatchEntity>

    fun deleteBatch(batch: BatchEntity): Int

    /** Drops the user's identity, ids, pending events and batches, and device attributes. */
    fun clearUserData()
}
