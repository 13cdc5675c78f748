/*
 * Keeps a process-wide map from instance id to SdkInstance. Every read and write locks the map,
 * and lookups by the default flag or by integration partner scan its values. Each id maps to at
 * most one instance because addInstance refuses duplicates.
 */
package com.moengage.core.internal

import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.model.IntegrationPartner

/**
 * The registry of initialised SDK instances, keyed by instance (app) id.
 */
object SdkInstanceManager {

    private val instances = mutableMapOf<String, SdkInstance>()

    internal fun addInstance(sdkInstance: SdkInstance): Boolean = synchronized(instances) {
        // The check and the insert happen under one lock, so two concurrent adds of the same id
        // cannot both succeed.
        if (instances.containsKey(sdkInstance.instanceMeta.instanceId)) return false
        instances[sdkInstance.instanceMeta.instanceId] = sdkInstance
        true
    }

    /** A null id stands for the default instance. */
    fun getSdkInstance(instanceId: String?): SdkInstance? =
        if (instanceId == null) getDefaultInstance() else synchronized(instances) { instances[instanceId] }

    fun getInstanceForAppId(appId: String): SdkInstance? = getSdkInstance(appId)

    /**
     * mutableMapOf keeps insertion order, so when several instances carry the default flag, the
     * earliest added one is returned; with none, the result is null.
     */
    internal fun getDefaultInstance(): SdkInstance? =
        synchronized(instances) { instances.values.firstOrNull { it.instanceMeta.isDefaultInstance } }

    /**
     * A copy is returned, so callers can iterate it without the lock while instances are added or
     * removed.
     */
    fun getAllInstances(): Map<String, SdkInstance> = synchronized(instances) { instances.toMap() }

    fun getInstanceForIntegrationPartner(partner: IntegrationPartner): SdkInstance? =
        synchronized(instances) { instances.values.firstOrNull { it.initConfig.integrationPartner == partner } }

    internal fun removeInstance(sdkInstance: SdkInstance) {
        synchronized(instances) { instances.remove(sdkInstance.instanceMeta.instanceId) }
    }
}
