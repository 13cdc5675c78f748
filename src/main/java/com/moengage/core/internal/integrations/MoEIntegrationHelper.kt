package com.moengage.core.internal.integrations

import com.moengage.core.internal.model.IntegrationMeta

/**
 * The partner integrations that drive each instance; they go out with every report batch.
 */
object MoEIntegrationHelper {

    /**
     * Keyed by instance id; every access holds this map's lock.
     */
    private val integrations = mutableMapOf<String, MutableSet<IntegrationMeta>>()

    fun addIntegrationMeta(integrationMeta: IntegrationMeta, instanceId: String) {
        synchronized(integrations) { integrations.getOrPut(instanceId) { mutableSetOf() }.add(integrationMeta) }
    }

    internal fun getIntegrationMeta(instanceId: String): List<IntegrationMeta> =
        synchronized(integrations) { integrations[instanceId]?.toList() ?: emptyList() }
}
