/*
 * Declares storage for feature usage info and its sync version, and for custom device attributes.
 * Each attribute is saved with a sync status, read in pending batches and marked synced through
 * updateSyncedDeviceAttributes. Expired cached attributes are removed against a current time the
 * caller passes in.
 */
package com.moengage.core.internal.repository.local

import com.moengage.core.internal.model.database.entity.DeviceAttributeEntity

/**
 * Feature usage and custom device attributes of an instance.
 */
internal interface DataLocalRepository {

    fun storeUsageMetaDataSyncVersion(version: Int)

    fun getUsageMetaDataSyncVersion(): Int

    fun getFeatureUsageInfo(): Map<String, String>

    fun saveFeatureUsageInfo(usageInfo: Map<String, String>)

    fun saveDeviceAttribute(deviceAttribute: DeviceAttributeEntity)

    fun getSyncPendingDeviceAttributes(batchSize: Int): List<DeviceAttributeEntity>

    fun getDeviceAttribute(attributeKey: String): DeviceAttributeEntity?

    fun updateSyncedDeviceAttributes(attributes: List<DeviceAttributeEntity>): Int

    fun deleteAllDeviceAttributes(): Int

    /**
     * The caller supplies the current time, so the repository itself reads no clock.
     */
    fun deleteExpiredCachedDeviceAttributes(currentTime: Long): Int

    fun hasCustomSyncPendingDeviceAttributes(): Boolean
}
